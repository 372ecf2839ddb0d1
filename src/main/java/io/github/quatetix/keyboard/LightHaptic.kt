/*
 * Lists four light haptic choices, NONE among them.
 */
package io.github.quatetix.keyboard

enum class LightHaptic { LOW_TICK, TICK, AMPLITUDE, NONE }
