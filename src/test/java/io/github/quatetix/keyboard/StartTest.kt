/*
 * Starts the app the way a launcher and the system would: builds MainActivity from the package's
 * launch intent, checks that its title and demo field use the theme's text colour, then creates
 * the keyboard service and asks it for its input view.
 */
package io.github.quatetix.keyboard

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as its host does: the launcher's activity, then the keyboard service. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchesSetupScreenAndKeyboard() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails the test if the package declares no launcher activity.
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val title = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "Aurora Keyboard" }
        assertEquals(app.getColor(R.color.aurora_text), title.currentTextColor)
        val demo = activity.findViewById<EditText>(R.id.typing_demo)
        assertEquals(app.getColor(R.color.aurora_text), demo.currentTextColor)

        // The input view is built with no window or editor attached and must still hold every
        // letter.
        val keyboard = Robolectric.setupService(AuroraInputMethod::class.java).onCreateInputView()
        assertTrue(keyboard.labels().containsAll("qwertyuiopasdfghjklzxcvbnm".map(Char::toString)))
    }
}
