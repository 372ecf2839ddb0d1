package io.github.quatetix.keyboard

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** The view and all its descendants, depth first. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/**
 * Throws NoSuchElementException when no TextView has exactly this text. With duplicates, the first
 * in depth-first order wins.
 */
fun View.labelled(text: String): TextView = views(this).filterIsInstance<TextView>().first { it.text.toString() == text }

fun View.labels(): List<String> = views(this).filterIsInstance<TextView>().map { it.text.toString() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the clock on, running what falls due. */
fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done] holds, for work that the keyboard hands to its own threads. */
fun waitFor(done: () -> Boolean) {
    // A five-second cap in real time, after which check throws IllegalStateException.
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping in real time lets the keyboard's own threads run, and idling then runs what
        // they posted to the main looper.
        Thread.sleep(5)
        idle()
    }
}

/**
 * Plays the system's part for the keyboard: creates AuroraInputMethod, hands it [field]'s
 * InputConnection and EditorInfo through its input method interface and shows its window.
 */
internal class Typing(val field: EditText, connection: (InputConnection) -> InputConnection = { it }) {
    val service: AuroraInputMethod = Robolectric.setupService(AuroraInputMethod::class.java)

    init {
        val info = EditorInfo()
        // InputMethod.attachToken needs the system's window manager; its last step gives the
        // window its token.
        ReflectionHelpers.callInstanceMethod<Any>(service.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection(field.onCreateInputConnection(info)), info)
        service.showWindow(true)
        idle()
    }

    // single() throws when the window holds no KeyboardView or more than one.
    val keyboard: KeyboardView get() = views(service.window.window!!.decorView).filterIsInstance<KeyboardView>().single()

    /** Taps each key, reporting the editor's selection after each as the system does. */
    fun tap(vararg keys: String) = keys.forEach { key -> reporting { keyboard.labelled(key).performClick() } }

    /** The editor's cursor moves without the keyboard. */
    fun moveCursor(to: Int) = reporting { field.setSelection(to) }

    fun reporting(change: () -> Unit) {
        // Read before the change so the report carries both the old and the new selection.
        val start = field.selectionStart
        val end = field.selectionEnd
        change()
        // Only a real move is reported. Passing -1 for both candidate bounds says there is no
        // composing region.
        if (start != field.selectionStart || end != field.selectionEnd) service.onUpdateSelection(start, end, field.selectionStart, field.selectionEnd, -1, -1)
    }
}

/** A focused editor of [type] in an activity's window, with [text] and the cursor at its end. */
fun editor(type: Int, options: Int = 0, text: String = ""): EditText {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    return EditText(activity).apply {
        inputType = type
        imeOptions = options
        setText(text)
        // The cursor sits at the end, so typed text is appended.
        setSelection(text.length)
        activity.setContentView(this)
        requestFocus()
    }
}
