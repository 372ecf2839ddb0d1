/*
 * Routes raw touch events from a host view group to registered key views, tracking each finger as
 * a Press keyed by pointer id. Keys are registered with add, and layout must run once the views
 * are measured so hit-testing has bounds in host coordinates. dispatch feeds begin, move and
 * release: ordinary keys click on finger up, a fixed set of control keys click on finger down, and
 * a new finger first commits every unsent press. A held or dragged space key switches to cursor
 * mode, which reports step counts to the cursor callback. All timers run on the main looper, and
 * stop bumps a generation counter so begin can tell that a click cleared the state.
 */
package io.github.quatetix.keyboard

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

class KeyboardTouch(private val host: ViewGroup, private val cursor: (Int) -> Unit = {}) {
    // bounds starts empty and is filled only by layout, so hit finds no key before then.
    private data class Key(val view: View, val value: String, val accents: Boolean, val bounds: Rect = Rect())

    // key can change while the finger slides; sent means the click, long press or cursor mode has
    // already consumed this press; edge is -1, 0 or 1.
    private class Press(var key: Key, val startX: Float) {
        var lastX = startX
        var cursorMode = false
        var edge = 0
        var sent = false
        var timer: Runnable? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    private val slop = ViewConfiguration.get(host.context).scaledTouchSlop
    private val keys = mutableListOf<Key>()
    // Insertion order lets begin commit older unsent presses first.
    private val presses = LinkedHashMap<Int, Press>()
    // These keys click on finger down, and a sliding finger is never moved onto one of them.
    private val immediate = setOf("shift", "delete", "page", "emoji", "symbols")
    private var generation = 0L

    fun add(view: View, value: String, accents: Boolean) {
        keys.add(Key(view, value, accents))
    }

    fun clear() {
        stop()
        keys.clear()
    }

    fun stop() {
        generation++
        presses.values.forEach {
            cancelTimer(it)
            it.key.view.isPressed = false
        }
        presses.clear()
    }

    // Margins widen each key's bounds, so a 100 px key with 4 px side margins covers 108 px and
    // gaps between keys still hit a neighbour; every key view must be a descendant of host.
    fun layout() = keys.forEach { key ->
        key.bounds.set(0, 0, key.view.width, key.view.height)
        host.offsetDescendantRectToMyCoords(key.view, key.bounds)
        (key.view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            key.bounds.left -= it.leftMargin
            key.bounds.right += it.rightMargin
            key.bounds.top -= it.topMargin
            key.bounds.bottom += it.bottomMargin
        }
    }

    // Where widened bounds overlap, the key added first wins.
    private fun hit(x: Float, y: Float) = keys.firstOrNull { it.bounds.contains(x.toInt(), y.toInt()) }

    private fun inside(key: Key, x: Float, y: Float): Boolean {
        // For example, slop 24 and an 80 by 120 key give min(24, 20) = 20 px of grace around the
        // bounds.
        val tolerance = minOf(slop, minOf(key.bounds.width(), key.bounds.height()) / 4)
        return x >= key.bounds.left - tolerance && x < key.bounds.right + tolerance &&
            y >= key.bounds.top - tolerance && y < key.bounds.bottom + tolerance
    }

    private fun cancelTimer(press: Press) {
        press.timer?.let(handler::removeCallbacks)
        press.timer = null
    }

    private fun send(press: Press) {
        if (press.sent) return
        press.sent = true
        cancelTimer(press)
        press.key.view.performClick()
    }

    private fun release(id: Int) {
        val press = presses.remove(id) ?: return
        cancelTimer(press)
        // The highlight stays on while another finger still holds the same view.
        if (presses.values.none { it.key.view === press.key.view }) press.key.view.isPressed = false
    }

    private fun begin(id: Int, x: Float, y: Float) {
        val key = hit(x, y) ?: return
        // Committing earlier presses may click keys whose handlers call stop or clear; a changed
        // generation then drops this touch.
        val start = generation
        for (press in presses.values.toList()) {
            if (!press.sent) send(press)
        }
        if (generation != start) return
        val press = Press(key, x)
        presses[id] = press
        key.view.isPressed = true
        when (key.value) {
            in immediate -> {
                send(press)
                // send may have stopped everything, so repeat is armed only while this press is
                // still registered: first after 400 ms, then every 65 ms.
                if (key.value == "delete" && presses[id] === press) {
                    val repeat = object : Runnable {
                        override fun run() {
                            if (presses[id] !== press) return
                            key.view.performClick()
                            if (presses[id] === press) handler.postDelayed(this, 65)
                        }
                    }
                    handler.postDelayed(repeat, 400)
                    press.timer = repeat
                }
            }
            else -> armLongPress(id, press)
        }
    }

    // A held space enters cursor mode; other keys with accents open their long-press popup.
    private fun armLongPress(id: Int, press: Press) {
        // Holding space past the long-press timeout enters cursor mode without typing a space,
        // because sent stops release from clicking.
        if (press.key.value == "space") {
            val runnable = Runnable {
                if (presses[id] === press && !press.sent) {
                    press.cursorMode = true
                    press.sent = true
                    press.timer = null
                }
            }
            handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
            press.timer = runnable
            return
        }
        if (!press.key.accents) return
        val runnable = Runnable {
            // sent is set only if the long click was handled, so otherwise lifting the finger
            // still types the key.
            if (presses[id] === press && !press.sent && press.key.view.performLongClick()) press.sent = true
        }
        handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
        press.timer = runnable
    }

    private fun move(id: Int, x: Float, y: Float) {
        val press = presses[id] ?: return
        val rollingSpace = press.key.value == "space"
        // The threshold is the larger of slop and 12 dp, so at density 2 with slop 16 a 25 px
        // horizontal drag starts cursor mode.
        if (rollingSpace && !press.sent && abs(x - press.startX) > maxOf(slop.toFloat(), host.resources.displayMetrics.density * 12)) {
            cancelTimer(press)
            press.cursorMode = true
            press.sent = true
        }
        if (press.cursorMode) {
            val stepWidth = host.resources.displayMetrics.density * 8
            // At density 2 a step is 16 px, so a 40 px drag gives 2 steps; lastX jumps to x, which
            // discards the leftover 8 px.
            val steps = ((x - press.lastX) / stepWidth).toInt().coerceIn(-12, 12)
            if (steps != 0) {
                press.lastX = x
                cursor(steps)
            }
            val edgeWidth = host.resources.displayMetrics.density * 24
            val edge = when {
                x < edgeWidth -> -1
                x > host.width - edgeWidth -> 1
                else -> 0
            }
            // Entering an edge zone sends one step in that direction every 50 ms, starting after
            // 250 ms, until the finger leaves the zone or lifts.
            if (edge != press.edge) {
                cancelTimer(press)
                press.edge = edge
                if (edge != 0) {
                    val repeat = object : Runnable {
                        override fun run() {
                            if (presses[id] !== press || press.edge != edge) return
                            cursor(edge)
                            handler.postDelayed(this, 50)
                        }
                    }
                    handler.postDelayed(repeat, 250)
                    press.timer = repeat
                }
            }
            // In cursor mode the press never slides onto other keys.
            return
        }
        // Leaving the key's grace area moves an unsent press onto the new key and re-arms its long
        // press; otherwise the pointer is dropped without a click.
        if (!inside(press.key, x, y)) {
            val key = hit(x, y)
            if (!press.sent && key != null && key.value !in immediate) {
                cancelTimer(press)
                press.key.view.isPressed = false
                press.key = key
                key.view.isPressed = true
                armLongPress(id, press)
            } else release(id)
        }
    }

    private fun update(event: MotionEvent, except: Int = -1) {
        repeat(event.pointerCount) {
            if (it != except) move(event.getPointerId(it), event.getX(it), event.getY(it))
        }
    }

    // Pointer identity is event.getPointerId, never active array order.
    fun dispatch(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            stop()
            begin(event.getPointerId(0), event.x, event.y)
            true
        }
        MotionEvent.ACTION_POINTER_DOWN -> {
            // A second finger during cursor mode ends the whole gesture without sending anything.
            if (presses.values.any { it.cursorMode }) {
                stop()
                true
            } else {
                val index = event.actionIndex
                // Other fingers' positions are applied first so their slides settle before begin
                // commits them.
                update(event, index)
                begin(event.getPointerId(index), event.getX(index), event.getY(index))
                true
            }
        }
        MotionEvent.ACTION_MOVE -> {
            update(event)
            true
        }
        MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
            val id = event.getPointerId(event.actionIndex)
            // Applying the final position first lets a slide drop the press; then send clicks it
            // unless it was already sent.
            update(event)
            presses[id]?.let {
                release(id)
                send(it)
            }
            true
        }
        MotionEvent.ACTION_CANCEL -> {
            stop()
            true
        }
        else -> true
    }
}
