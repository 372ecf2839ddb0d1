@file:JvmName("KeyHapticsKt")

package io.github.quatetix.keyboard

/**
 * The first true flag wins, so LOW_TICK outranks TICK, then AMPLITUDE; all false gives NONE.
 */
fun lightHaptic(lowTick: Boolean, tick: Boolean, amplitude: Boolean): LightHaptic = when {
  lowTick -> LightHaptic.LOW_TICK
  tick -> LightHaptic.TICK
  amplitude -> LightHaptic.AMPLITUDE
  else -> LightHaptic.NONE
}
