@file:JvmName("KeyHapticsKt")

package io.github.quatetix.keyboard

import android.content.Context
import android.os.SystemClock

/**
 * The first true flag wins, so LOW_TICK outranks TICK, then AMPLITUDE; all false gives NONE.
 */
fun lightHaptic(lowTick: Boolean, tick: Boolean, amplitude: Boolean): LightHaptic = when {
  lowTick -> LightHaptic.LOW_TICK
  tick -> LightHaptic.TICK
  amplitude -> LightHaptic.AMPLITUDE
  else -> LightHaptic.NONE
}

/**
 * The app's key feedback on the device vibrator, timed by the uptime clock the other key timings use.
 */
fun androidKeyHaptics(context: Context): KeyHaptics = KeyHaptics(AndroidKeyFeedback(context), SystemClock::uptimeMillis)
