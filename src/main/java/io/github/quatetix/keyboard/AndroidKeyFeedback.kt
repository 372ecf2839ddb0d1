/*
 * Plays a short key-press vibration through the device's default vibrator as the KeyHaptics
 * backend. The vibrator and the effect are looked up lazily and shared. prepare builds the effect
 * before the first press. allowed requires both haptic settings to be on and an effect to exist.
 * pulse plays the effect, and cancel stops the motor.
 */
package io.github.quatetix.keyboard

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.VibrationEffect.Composition.PRIMITIVE_LOW_TICK
import android.os.VibrationEffect.Composition.PRIMITIVE_TICK
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

internal class AndroidKeyFeedback(private val context: Context): KeyHaptics.Backend {
	private val motor: Lazy<Vibrator?> = lazy { context.getSystemService(VibratorManager::class.java)?.defaultVibrator }
	private val effect: Lazy<VibrationEffect?> = lazy {
		val motor = motor.value
		if (motor == null || !motor.hasVibrator()) return@lazy null
		val lowTick = motor.arePrimitivesSupported(PRIMITIVE_LOW_TICK).firstOrNull() == true
		// Tick is only probed when low tick is unsupported, so at most one of the two flags is
		// true; an empty support array counts as unsupported.
		val tick = !lowTick && motor.arePrimitivesSupported(PRIMITIVE_TICK).firstOrNull() == true
		when (lightHaptic(lowTick, tick, motor.hasAmplitudeControl())) {
			LightHaptic.LOW_TICK -> VibrationEffect.startComposition().addPrimitive(PRIMITIVE_LOW_TICK, 0.85f).compose()
			LightHaptic.TICK -> VibrationEffect.startComposition().addPrimitive(PRIMITIVE_TICK, 0.65f).compose()
			LightHaptic.AMPLITUDE -> VibrationEffect.createOneShot(6, 96)
			LightHaptic.NONE -> null
		}
	}

	override fun prepare() { effect.value }

	/**
	 * A missing setting reads as enabled, and any RuntimeException while reading the settings or
	 * building the effect turns feedback off instead of propagating.
	 */
	override fun allowed(): Boolean = try {
		Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0
			&& Settings.System.getInt(context.contentResolver, "keyboard_vibration_enabled", 1) != 0
			&& effect.value != null
	} catch (error: RuntimeException) { false }

	override fun pulse() {
		val effect = effect.value ?: return
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) motor.value?.vibrate(effect, VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_TOUCH).build())
		else @Suppress("DEPRECATION") motor.value?.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
	}

	/**
	 * Checking isInitialized keeps cancel from looking up the vibrator when it was never needed.
	 */
	override fun cancel() { if (motor.isInitialized()) motor.value?.cancel() }
}
