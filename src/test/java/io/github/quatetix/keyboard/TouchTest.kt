/*
 * Feeds raw MotionEvents to the keyboard view to test what plain taps cannot reach: dragging and
 * holding the space bar, several fingers at once, key repeat, haptic pulses and window insets.
 * touch() builds each event from finger ids and points found by at(), later() moves the
 * main-looper clock so timed behaviour can be stepped in milliseconds, and PrimitiveVibrator lets
 * a test choose which vibration primitives the device reports.
 */
package io.github.quatetix.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.vibrator.IVibrator
import android.os.SystemClock
import android.os.Vibrator
import android.os.VibratorInfo
import android.provider.Settings
import android.text.InputType.TYPE_CLASS_TEXT
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemVibrator
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TouchTest.PrimitiveVibrator::class])
class TouchTest {
    /** Answers the vibrator's capability query from the primitives a test sets, which Robolectric leaves empty. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    class PrimitiveVibrator : ShadowSystemVibrator() {
        /**
         * Reports compose-effect capability plus each primitive the shadow was given through
         * setSupportedPrimitives, so the keyboard's capability query sees what the test set.
         */
        @Implementation
        protected fun getInfo(): VibratorInfo = VibratorInfo.Builder(0).setCapabilities(IVibrator.CAP_COMPOSE_EFFECTS.toLong())
            .apply { supportedPrimitives.forEach { setSupportedPrimitive(it, 10) } }.build()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    private val Typing.text get() = field.text.toString()

    /**
     * Returns the key's centre in the keyboard's own coordinates, where it receives touch events;
     * the key's bounds are mapped up through its parents.
     */
    private fun Typing.at(label: String): PointF {
        val key = keyboard.labelled(label)
        val bounds = Rect(0, 0, key.width, key.height)
        keyboard.offsetDescendantRectToMyCoords(key, bounds)
        return PointF(bounds.exactCenterX(), bounds.exactCenterY())
    }

    /** Sends [action] to the keyboard with each finger's id and position; [index] names the finger that went down or up. */
    private fun Typing.touch(action: Int, vararg fingers: Pair<Int, PointF>, index: Int = 0) {
        // A pointer id stays with its finger across events, which is how the keyboard tells
        // fingers apart.
        val properties = fingers.map { (id, _) -> MotionEvent.PointerProperties().apply { this.id = id; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coordinates = fingers.map { (_, at) -> MotionEvent.PointerCoords().apply { x = at.x; y = at.y } }
        val now = SystemClock.uptimeMillis()
        // The finger index goes into the action's pointer-index bits, as ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP need; down time and event time are both now.
        keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, action or (index shl ACTION_POINTER_INDEX_SHIFT), fingers.size,
            properties.toTypedArray(), coordinates.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun PointF.by(dx: Float) = PointF(x + dx, y)

    private fun hapticTyping(): Typing {
        // commit() writes the preference before the service is created, so the new keyboard starts
        // with vibration on.
        app.preferences().edit().putBoolean("haptic", true).commit()
        return Typing(editor(TYPE_CLASS_TEXT))
    }

    private fun quiet() {
        // The sleep lets the keyboard's own threads run and idle() drains the main looper before
        // checking that no pulse is playing.
        Thread.sleep(100)
        idle()
        assertFalse(vibrator.isVibrating)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spaceBarMovesTheCursorWhenDraggedOrHeld() {
        val typing = Typing(editor(TYPE_CLASS_TEXT, text = "abcdefghijklmnopqrstuvwxyz"))
        val space = typing.at("space")
        typing.touch(ACTION_DOWN, 0 to space)
        // Past the touch slop (16 px here, more than 12 dp), then 8 dp a step.
        typing.touch(ACTION_MOVE, 0 to space.by(-17f))
        // The two moves together take the cursor 4 places left, from 26 to 22, and lifting types
        // no space.
        typing.touch(ACTION_MOVE, 0 to space.by(-33f))
        typing.touch(ACTION_UP, 0 to space.by(-33f))
        idle()
        assertEquals(26 - 4, typing.field.selectionStart)

        typing.touch(ACTION_DOWN, 0 to space)
        later(ViewConfiguration.getLongPressTimeout().toLong())
        // At most 12 steps an event; then the edge keeps moving.
        typing.touch(ACTION_MOVE, 0 to PointF(10f, space.y))
        later(250)
        assertEquals(22 - 12 - 1, typing.field.selectionStart)
        later(50)
        assertEquals(22 - 12 - 2, typing.field.selectionStart)
        // A second finger going down stops the stepping: the cursor stays at 8 through 200 ms, and
        // the text is never changed.
        typing.touch(ACTION_POINTER_DOWN, 0 to PointF(10f, space.y), 1 to space, index = 1)
        later(200)
        assertEquals(22 - 12 - 2, typing.field.selectionStart)
        assertEquals("abcdefghijklmnopqrstuvwxyz", typing.text)
    }

    @Test
    fun eachFingerTypesItsOwnKey() {
        val typing = Typing(editor(TYPE_CLASS_TEXT))
        val (a, s, q, w) = listOf("a", "s", "q", "w").map { typing.at(it) }
        typing.touch(ACTION_DOWN, 0 to a)
        // The first key commits as soon as a second finger lands, before either lifts; the second
        // commits on its own lift.
        typing.touch(ACTION_POINTER_DOWN, 0 to a, 1 to s, index = 1)
        assertEquals("a", typing.text)
        typing.touch(ACTION_POINTER_UP, 0 to a, 1 to s, index = 0)
        typing.touch(ACTION_UP, 1 to s)
        assertEquals("as", typing.text)
        typing.touch(ACTION_DOWN, 0 to q)
        // A finger sliding from q to w types w, the key under it when lifted; sliding off the top
        // of the keyboard, or a cancelled touch, types nothing.
        typing.touch(ACTION_MOVE, 0 to w)
        typing.touch(ACTION_UP, 0 to w)
        assertEquals("asw", typing.text)
        typing.touch(ACTION_DOWN, 0 to q)
        typing.touch(ACTION_MOVE, 0 to PointF(q.x, -200f))
        typing.touch(ACTION_UP, 0 to PointF(q.x, -200f))
        typing.touch(ACTION_DOWN, 0 to q)
        typing.touch(ACTION_CANCEL, 0 to q)
        assertEquals("asw", typing.text)
    }

    @Test
    fun heldDeleteRepeats() {
        val typing = Typing(editor(TYPE_CLASS_TEXT, text = "abcdef"))
        val delete = typing.at("⌫")
        // Delete acts at once on down, repeats 400 ms later and again after 65 ms more; lifting
        // stops it, so nothing more goes in the next 200 ms.
        typing.touch(ACTION_DOWN, 0 to delete)
        assertEquals("abcde", typing.text)
        later(400)
        assertEquals("abcd", typing.text)
        later(65)
        assertEquals("abc", typing.text)
        typing.touch(ACTION_UP, 0 to delete)
        later(200)
        assertEquals("abc", typing.text)
    }

    @Test
    fun keyTapPlaysTheLightestPulseTheVibratorSupports() {
        // With primitives 7 and 8 supported the keyboard plays 8, with only 7 it plays 7;
        // ShadowVibrator.reset() clears state between cases.
        for ((supported, primitive) in listOf(listOf(7, 8) to 8, listOf(7) to 7)) {
            ShadowVibrator.reset()
            vibrator.setSupportedPrimitives(supported)
            hapticTyping().tap("q")
            waitFor { vibrator.primitiveSegmentsInPrimitiveEffects.isNotEmpty() }
            assertEquals(listOf(primitive), vibrator.primitiveSegmentsInPrimitiveEffects.map { it.id })
        }
        ShadowVibrator.reset()
        // Without primitives but with amplitude control it falls back to a 6 ms one-shot; with no
        // vibrator at all nothing plays.
        vibrator.setHasAmplitudeControl(true)
        hapticTyping().tap("q")
        waitFor { vibrator.isVibrating }
        assertEquals(6L, vibrator.milliseconds)
        ShadowVibrator.reset()
        vibrator.setHasVibrator(false)
        hapticTyping().tap("q")
        quiet()
    }

    @Test
    fun pulsesFollowTheSystemSettingAndAreSpacedAndCancelled() {
        vibrator.setHasAmplitudeControl(true)
        // With the system's haptic feedback setting off no pulse plays, even though the app's
        // switch is on.
        Settings.System.putInt(app.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)
        val typing = hapticTyping()
        typing.tap("q")
        quiet()
        Settings.System.putInt(app.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1)
        later(40)
        typing.tap("w")
        waitFor { vibrator.isVibrating }
        later(10)
        // On the looper clock e comes 10 ms after w's pulse and plays nothing, while r, 40 ms
        // after w, plays again.
        typing.tap("e")
        quiet()
        later(30)
        typing.tap("r")
        waitFor { vibrator.isVibrating }
        // Hiding the keyboard window cancels the pulse in progress.
        typing.service.hideWindow()
        waitFor { vibrator.isCancelled }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun insetsPadTheKeyboardAndTheSetupScreen() {
        val keyboard = Typing(editor(TYPE_CLASS_TEXT)).keyboard
        val before = keyboard.paddingBottom
        // A 48 px navigation bar inset adds 48 to the keyboard's bottom padding.
        keyboard.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build())
        idle()
        assertEquals(before + 48, keyboard.paddingBottom)
        val picture = Bitmap.createBitmap(keyboard.width, keyboard.height, Bitmap.Config.ARGB_8888)
        keyboard.draw(Canvas(picture))
        // Drawing shows the padded strip in the navigation colour and the row just above it in the
        // keyboard's background colour.
        assertEquals(app.getColor(R.color.aurora_navigation), picture.getPixel(1, keyboard.height - 48))
        assertEquals(app.getColor(R.color.aurora_background), picture.getPixel(1, keyboard.height - 49))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val bars = WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
        root.dispatchApplyWindowInsets(bars.build())
        // The setup screen adds the bars to its own padding of 22, 12, 22 and 20 px; once a 300 px
        // IME inset is present the bottom becomes 20 + 300, taking the IME inset in place of the
        // navigation bar's 48.
        assertEquals(listOf(22, 12 + 24, 22, 20 + 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        root.dispatchApplyWindowInsets(bars.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build())
        assertEquals(20 + 300, root.paddingBottom)
    }
}
