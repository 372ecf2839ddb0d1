/*
 * Builds an on-screen keyboard from the rows that KeyboardModel supplies, sends key values to a
 * Listener, and manages the accent popup, haptic feedback and navigation-bar insets. render()
 * compares a signature of every input that affects the layout and rebuilds all key views only when
 * it changes; otherwise it only refreshes labels that depend on shift, through updateShift. Each
 * key it builds is registered with the KeyboardTouch helper. Every touch event reaches that helper
 * because onInterceptTouchEvent returns true. The feedback object lives from attach to detach, and
 * its enabled state follows the "haptic" preference that render reads.
 */
package io.github.quatetix.keyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.math.min

/**
 * The feedbackFactory default builds the Android haptics, and onAttachedToWindow calls it again on
 * each attach.
 */
class KeyboardView(
    context: Context,
    private val model: KeyboardModel,
    private val listener: Listener,
    private val feedbackFactory: () -> KeyHaptics = { androidKeyHaptics(context) },
) : LinearLayout(context) {
    // key receives raw values such as "enter", "delete", "space" or a character key's value, and
    // accent receives one character from a popup; cursor is a no-op unless overridden.
    interface Listener {
        fun key(value: String)
        fun accent(value: String)
        fun cursor(steps: Int) = Unit
    }

    private val options = context.preferences()
    // Cursor steps reported by the touch helper are forwarded unchanged to listener.cursor.
    private val touch = KeyboardTouch(this) { steps -> listener.cursor(steps) }
    // Holds the raw value and the view of each single-letter key, so updateShift can relabel them
    // without a rebuild.
    private val letterKeys = ArrayList<Pair<String, TextView>>()
    private var shiftKey: TextView? = null
    // A null value forces the next updateShift to relabel; a rebuild resets it to null.
    private var displayedShift: KeyboardModel.Shift? = null
    private var popup: PopupWindow? = null
    private var haptics = false
    private var feedback: KeyHaptics? = null
    // It is null until the first render, so the first call always builds the views.
    private var layoutSignature: List<Any>? = null
    // The row height in dp that row() uses by default; render sets it before building any rows.
    private var keyHeight = 58
    // The bottom navigation-bar inset in pixels; onDraw paints over this many pixels.
    private var navigationBottom = 0
    private val navigationPaint = Paint().apply {
        color = context.color(R.color.aurora_navigation)
    }

    init {
        // The container's own haptics are turned off because feedback goes through KeyHaptics
        // instead.
        isHapticFeedbackEnabled = false
        // A LinearLayout skips onDraw by default; this line is needed so the navigation strip gets
        // painted.
        setWillNotDraw(false)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(context.color(R.color.aurora_background))
        setPadding(context.dp(3), context.dp(6), context.dp(3), context.dp(bottomGap()))
        // Forcing left-to-right keeps the key order the same in right-to-left locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        // The padding is the base dp value plus the bar insets; for example, portrait bottom
        // padding is 48dp plus bars.bottom.
        setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.navigationBars())
            navigationBottom = bars.bottom
            invalidate()
            val left = context.dp(3) + bars.left
            val right = context.dp(3) + bars.right
            val bottom = context.dp(bottomGap()) + bars.bottom
            // The layout is requested only when the padding actually changed. It is posted and
            // checks attachment, so a request never comes from inside inset dispatch or after
            // detach.
            val changed = view.paddingLeft != left || view.paddingRight != right ||
                view.paddingBottom != bottom
            view.setPadding(left, context.dp(6), right, bottom)
            if (changed) view.post {
                if (view.isAttachedToWindow) view.requestLayout()
            }
            // The insets are returned unconsumed.
            insets
        }
    }

    // Returns a value in dp: 12 in landscape and 48 otherwise.
    private fun bottomGap(): Int =
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 12 else 48

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fills the bottom navigationBottom pixels with the navigation color, behind the bars that
        // the padding reserves.
        if (navigationBottom > 0) {
            canvas.drawRect(0f, (height - navigationBottom).toFloat(), width.toFloat(), height.toFloat(), navigationPaint)
        }
    }

    // Cancels any gesture in progress, the open accent popup and pending feedback; it runs before
    // each rebuild and on detach.
    fun stopInteractions() {
        touch.stop()
        popup?.dismiss()
        popup = null
        feedback?.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        feedback = feedbackFactory().also { it.enabled(haptics) }
    }

    override fun onDetachedFromWindow() {
        // Interactions are stopped before close, so cancel runs on a feedback object that is still
        // live.
        stopInteractions()
        feedback?.close()
        feedback = null
        super.onDetachedFromWindow()
    }

    fun render(
        enter: String,
        email: Boolean,
        url: Boolean,
        phone: Boolean,
        signed: Boolean,
        decimal: Boolean,
        secret: Boolean,
    ) {
        // The preference is read on every render, so a settings change takes effect the next time
        // render is called.
        val enabled = options.getBoolean("haptic", false)
        if (haptics != enabled) {
            haptics = enabled
            feedback?.enabled(enabled)
        }
        // Everything that affects the key layout; the views are rebuilt only when it changes.
        val configuration = resources.configuration
        // model.shift is not in the signature, so a shift change alone only relabels keys through
        // updateShift.
        val signature = listOf(
            model.page, enter, email, url, phone, signed, decimal, secret,
            configuration.orientation, configuration.uiMode, configuration.fontScale,
            resources.displayMetrics.widthPixels,
        )
        if (layoutSignature == signature) {
            updateShift()
            return
        }
        layoutSignature = signature
        // A rebuild drops the touch registrations and every cached view reference before new keys
        // are created.
        stopInteractions()
        touch.clear()
        removeAllViews()
        letterKeys.clear()
        shiftKey = null
        displayedShift = null
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val digits = model.page == KeyboardModel.Page.DIGITS
        // Digit rows are 68dp in portrait and 40dp in landscape; all other pages use 58dp and
        // 36dp.
        keyHeight = if (digits) if (landscape) 40 else 68 else if (landscape) 36 else 58
        val content = LinearLayout(context).apply { orientation = VERTICAL }
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // The width is the screen width minus 6dp, capped at 620dp; a 360dp-wide screen gives
            // 354dp.
            width = min(resources.displayMetrics.widthPixels - context.dp(6), context.dp(620))
        })

        model.rows(phone, signed, decimal).forEachIndexed { rowIndex, keys ->
            val row = row(content)
            // The second letter row is inset 17dp on each side, so its keys sit offset from the
            // rows above and below.
            if (model.page == KeyboardModel.Page.LETTERS && rowIndex == 1) {
                row.setPadding(context.dp(17), 0, context.dp(17), 0)
            }
            // Row 2 of non-digit, non-emoji pages starts with a modifier: shift on LETTERS and
            // otherwise a symbols key labelled 123 on SYMBOLS and #+= elsewhere.
            if (rowIndex == 2 && model.page !in listOf(KeyboardModel.Page.DIGITS, KeyboardModel.Page.EMOJI)) {
                val marker = if (model.page == KeyboardModel.Page.LETTERS) "shift" else "symbols"
                val glyph = if (model.page == KeyboardModel.Page.LETTERS) {
                    if (model.shift == KeyboardModel.Shift.LOCKED) "⇪" else "⇧"
                } else if (model.page == KeyboardModel.Page.SYMBOLS) "123" else "#+="
                val selected = model.page == KeyboardModel.Page.LETTERS && model.shift != KeyboardModel.Shift.OFF
                key(row, marker, glyph, 1.35f, selected = selected)
            }
            // Example: if a phone row is ["*", "#", "0", "+"], leftKeys is ["*", "#"], so the
            // digit is "*" with hint and popup "#", and 0 carries "+".
            if (digits && rowIndex == 3) {
                val leftKeys = keys.filterNot { it == "0" || phone && it == "+" }
                val digit = leftKeys.firstOrNull()
                val punctuation = leftKeys.drop(1).joinToString("").ifEmpty { null }
                // A blank, non-accessible view keeps the three-column weights when no left key
                // remains.
                if (digit == null) {
                    row.addView(View(context).apply { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { setMargins(context.dp(3), context.dp(4), context.dp(3), context.dp(4)) })
                } else key(row, digit, digit, hint = punctuation?.take(1), popupAccents = punctuation)
                key(row, "0", "0", hint = if (phone) "+" else null, popupAccents = if (phone) "+" else null)
                key(row, "delete", "⌫")
            } else keys.forEach { key(row, it, model.character(it), popupAccents = if (secret) null else KeyboardModel.accents[it]) }
            // On non-digit pages, delete closes row 2 with the same 1.35 weight as the leading
            // modifier.
            if (rowIndex == 2 && model.page != KeyboardModel.Page.DIGITS) {
                key(row, "delete", "⌫", 1.35f)
            }
        }

        // The bottom row is 48dp (34dp in landscape) on digits and keyHeight elsewhere.
        row(content, if (digits) if (landscape) 34 else 48 else keyHeight).let { row ->
            if (digits) {
                key(row, "enter", enter, 2f, selected = true)
            } else {
                key(row, "page", if (model.page == KeyboardModel.Page.LETTERS) "123" else "ABC", 1.3f)
                key(row, "emoji", if (model.page == KeyboardModel.Page.EMOJI) "ABC" else "☺\uFE0E", 0.9f)
                if (email) key(row, "@", "@")
                if (url) key(row, "/", "/")
                // Space shrinks from weight 4.2 to 3.1 when @ or / is added.
                key(row, "space", "space", if (email || url) 3.1f else 4.2f)
                key(row, ".", ".", 0.8f)
                key(row, "enter", enter, 1.7f, selected = true)
            }
        }
        updateShift()
    }

    // The relabel is skipped when the views already show the current shift state.
    private fun updateShift() {
        if (displayedShift == model.shift) return
        displayedShift = model.shift
        letterKeys.forEach { (value, key) ->
            key.text = model.character(value).also { key.contentDescription = it }
        }
        shiftKey?.let { key ->
            val active = model.shift != KeyboardModel.Shift.OFF
            key.text = if (model.shift == KeyboardModel.Shift.LOCKED) "⇪" else "⇧"
            key.contentDescription = if (model.shift == KeyboardModel.Shift.LOCKED) "Caps Lock" else "Shift"
            key.typeface = Typeface.create("sans-serif", if (active) Typeface.BOLD else Typeface.NORMAL)
            key.background = key.context.keyPlate(key.context.color(if (active) R.color.aurora_accent else R.color.aurora_elevated), 9)
            key.setTextColor(key.context.color(if (active) R.color.aurora_on_accent else R.color.aurora_text))
        }
    }

    private fun requestFeedback() = feedback?.request()

    private fun row(parent: LinearLayout, height: Int = keyHeight) = LinearLayout(context).also { row ->
        row.gravity = Gravity.CENTER
        parent.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, context.dp(height)))
    }

    private fun key(
        row: LinearLayout,
        value: String,
        label: String,
        weight: Float = 1f,
        popupAccents: String? = null,
        selected: Boolean = false,
        hint: String? = null,
    ) {
        // "space" is not in this set, so it gets the surface color but still gets a 15f text size
        // below.
        val special = value in setOf("enter", "delete", "shift", "page", "emoji", "symbols")
        val key = TextView(context).apply {
            // The text is the label, then a separator (a space in landscape, a newline in
            // portrait), then the hint. The span starts at label.length + 1, so it skips the
            // separator: for "1\n," it covers only the ",".
            text = if (hint == null) label else SpannableString("$label${if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) " " else "\n"}$hint").also { span ->
                span.setSpan(AbsoluteSizeSpan(11, true), label.length + 1, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            hint?.let { stateDescription = "Hold for $it" }
            contentDescription = when (value) {
                "shift" -> if (model.shift == KeyboardModel.Shift.LOCKED) "Caps Lock" else "Shift"
                "delete" -> "Backspace"
                "space" -> "Space"
                "enter" -> label
                "page" -> if (label == "123") "Numbers" else "Letters"
                "symbols" -> "Symbols"
                "emoji" -> "Emoji"
                else -> label
            }
            gravity = Gravity.CENTER
            // Order matters here: non-special digit keys are matched before the size checks for
            // special keys.
            textSize = when {
                model.page == KeyboardModel.Page.DIGITS && !special ->
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 26f else 28f
                value == "space" || value in setOf("page", "symbols", "enter") -> 15f
                special -> 25f
                else -> 23f
            }
            typeface = Typeface.create("sans-serif", if (selected) Typeface.BOLD else Typeface.NORMAL)
            val color = when { selected -> R.color.aurora_accent; special -> R.color.aurora_elevated; else -> R.color.aurora_surface }
            background = context.keyPlate(context.color(color), 9)
            setTextColor(context.color(if (selected) R.color.aurora_on_accent else R.color.aurora_text))
            isFocusable = true
            isClickable = true
            isSoundEffectsEnabled = false
            isHapticFeedbackEnabled = false
            setOnClickListener {
                listener.key(value)
                requestFeedback()
            }
        }
        if (value == "shift") shiftKey = key
        // Only non-special keys whose value is one letter are relabelled when shift changes.
        if (!special && value.length == 1 && value[0].isLetter()) letterKeys += value to key
        row.addView(key, LayoutParams(0, LayoutParams.MATCH_PARENT, weight).apply { setMargins(context.dp(3), context.dp(4), context.dp(3), context.dp(4)) })
        // A long press opens one option per character of the accents string, dismissing any
        // earlier popup first.
        popupAccents?.let { accents ->
            key.setOnLongClickListener {
                val content = LinearLayout(context).apply {
                    setPadding(context.dp(4), context.dp(4), context.dp(4), context.dp(4))
                    background = context.plate(context.color(R.color.aurora_elevated))
                }
                popup?.dismiss()
                // The popup is not focusable, and INPUT_METHOD_NOT_NEEDED keeps it from competing
                // with the input method window.
                val panel = PopupWindow(content, LayoutParams.WRAP_CONTENT, context.dp(62), false).apply {
                    setBackgroundDrawable(context.plate(context.color(R.color.aurora_elevated)))
                    inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                    isOutsideTouchable = true
                    elevation = context.dp(10).toFloat()
                }
                accents.forEach { accent ->
                    val option = TextView(context).apply {
                        text = model.character(accent.toString())
                        textSize = 23f
                        gravity = Gravity.CENTER
                        contentDescription = text
                        setTextColor(context.color(R.color.aurora_text))
                        background = context.keyPlate(context.color(R.color.aurora_surface))
                        setOnClickListener {
                            listener.accent(accent.toString())
                            requestFeedback()
                            panel.dismiss()
                        }
                    }
                    content.addView(option, LinearLayout.LayoutParams(context.dp(38), LayoutParams.MATCH_PARENT).apply { setMargins(2, 0, 2, 0) })
                }
                popup = panel
                // The y offset shifts the popup from the key's bottom edge by the key height plus
                // 65dp; since the popup is 62dp tall, it sits about 3dp above the key.
                panel.showAsDropDown(key, 0, -key.height - context.dp(65))
                requestFeedback()
                true
            }
        }
        // The flag tells the touch helper whether this key has a popup.
        touch.add(key, value, popupAccents != null)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The touch helper is updated after the children have their final positions.
        touch.layout()
    }

    // Every event is taken from the children, so all touch handling goes through touch.dispatch.
    override fun onInterceptTouchEvent(ev: MotionEvent) = true
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Unbuffered dispatch is requested on each down, so later move events of the gesture
        // arrive without batching.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) requestUnbufferedDispatch(event)
        return touch.dispatch(event)
    }
}
