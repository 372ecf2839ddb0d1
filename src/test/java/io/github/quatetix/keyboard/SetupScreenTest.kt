/*
 * Checks the setup activity: its status line, rebuilt on each resume from the enabled input
 * methods and the default input method setting; its two buttons, one opening the system's input
 * method settings and one asking InputMethodManager for the picker; and its switches, whose values
 * go to the app's preferences and change how a keyboard created afterwards behaves. PickerShadow
 * counts picker requests in the companion's pickerShown, which a test resets before clicking.
 */
package io.github.quatetix.keyboard

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Vibrator
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SetupScreenTest.PickerShadow::class])
class SetupScreenTest {
    /** Records the picker requests that Robolectric's InputMethodManager drops. */
    @Implements(InputMethodManager::class)
    class PickerShadow : ShadowInputMethodManager() {
        /**
         * The class-level Config registers this shadow, so every test in the class gets the
         * counting call in place of the framework's.
         */
        @Implementation
        protected fun showInputMethodPicker() {
            pickerShown++
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val root get() = screen.get().window.decorView

    @Test
    fun statusFollowsSetupOnEachResume() {
        assertTrue(root.labels().containsAll(listOf("Aurora Keyboard", "1.0", "Set up in two steps", "On your device")))
        // single() requires exactly one service in the app answering the input method intent; its
        // metadata must name MainActivity as the settings activity.
        val service = app.packageManager.queryIntentServices(Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).single()
        val aurora = InputMethodInfo(app, service)
        assertEquals(MainActivity::class.java.name, aurora.settingsActivity)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(aurora))
        // Pausing and resuming makes the screen read the status again: enabled alone gives the
        // choose prompt, and being the default gives ready.
        screen.pause().resume()
        root.labelled("Enabled · choose Aurora to start typing")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${app.packageName}/.AuroraInputMethod")
        screen.pause().resume()
        root.labelled("Ready to type · QWERTY")
    }

    @Test
    fun setupButtonsOpenSettingsAndPicker() {
        root.labelled("1  ·  Enable Aurora Keyboard").performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)
        pickerShown = 0
        root.labelled("2  ·  Choose keyboard").performClick()
        assertEquals(1, pickerShown)
    }

    @Test
    fun switchesStoreOptionsThatTheKeyboardFollows() {
        val options = mapOf("Key vibration" to "haptic", "Automatic capitalization" to "capitalization", "Double-space for a period" to "period")
        for ((label, name) in options) {
            val before = (root.labelled(label) as Switch).isChecked
            root.labelled(label).performClick()
            // Passing the old value as the default makes the check fail if the key was never
            // written.
            assertEquals(!before, app.preferences().getBoolean(name, before))
        }
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // A second activity reads the stored values back; after one toggle each the switches read
        // on, off, off.
        assertEquals(listOf(true, false, false), options.keys.map { (again.labelled(it) as Switch).isChecked })

        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java)).apply { setHasAmplitudeControl(true) }
        // A bare EditText asking for sentence capitals still shows a lower-case e because
        // capitalization is now off; with period off a quick second space stays a space, and with
        // vibration on the taps make the vibrator run.
        val typing = Typing(EditText(app).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES })
        assertTrue(typing.keyboard.labels().contains("e"))
        typing.tap("e", "n", "d", "space")
        waitFor { vibrator.isVibrating }
        later(100)
        typing.tap("space")
        assertEquals("end  ", typing.field.text.toString())
    }

    @Test
    fun tryItFieldTakesTheKeyboardsTyping() {
        val typing = Typing(screen.get().findViewById(R.id.typing_demo))
        typing.tap("H", "i", "return")
        assertEquals("Hi\n", typing.field.text.toString())
    }

    companion object {
        var pickerShown = 0
    }
}
