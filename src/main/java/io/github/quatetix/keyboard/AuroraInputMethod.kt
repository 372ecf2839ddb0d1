/*
 * Runs the keyboard as an input method: each editor's input type sets layout and behavior flags,
 * and key names from KeyboardView become edits on the current input connection. EditorContext
 * mirrors the text before the cursor. Each edit is applied to the mirror before it is sent, or the
 * mirror is cleared when the outcome can't be predicted, so selection callbacks that echo those
 * edits can be told apart from outside moves. Shift is recomputed from the mirrored text after
 * each change; when that text is unknown, a delayed query reads the editor and posts the text back
 * to the main thread.
 */
package io.github.quatetix.keyboard

import android.icu.text.BreakIterator
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.inputmethod.EditorInfo
import java.util.Locale
import kotlin.math.abs

internal class AuroraInputMethod: InputMethodService(), KeyboardView.Listener {
	private var keyboard: KeyboardView? = null
	private val model = KeyboardModel()
	private val context = EditorContext()
	private var info: EditorInfo? = null
	private var numeric = false
	private var phone = false
	private var signed = false
	private var decimal = false
	private var secret = false
	private var email = false
	private var url = false
	private var period = true
	private var capitalization = true
	/**
	 * Uptime of the last plain space, used for the double-space period; 0 means none. Other keys,
	 * cursor moves, outside selection changes and input start or finish reset it.
	 */
	private var lastSpace = 0L
	private val main = Handler(Looper.getMainLooper())
	private val caps = LatestEditorQuery<String?> { action -> main.post(action) }
	private val capsRefresh = Runnable { queryCaps() }

	private fun cancelCaps() {
		main.removeCallbacks(capsRefresh)
		caps.invalidate()
	}

	private fun loadOptions() {
		val values = preferences()
		capitalization = values.getBoolean("capitalization", true)
		period = values.getBoolean("period", true)
	}

	override fun onCreate() {
		setTheme(R.style.Theme_Aurora_InputMethod)
		super.onCreate()
	}

	override fun onWindowShown() {
		super.onWindowShown()
		keyboard?.post {
			window?.window?.insetsController?.setSystemBarsAppearance(
				0,
				WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
			)
		}
	}

	override fun onCreateInputView(): View {
		val view = KeyboardView(this, model, this)
		keyboard = view
		render()
		return view
	}

	override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
		super.onStartInput(attribute, restarting)
		keyboard?.stopInteractions()
		cancelCaps()
		loadOptions()
		info = attribute
		// Class and variation are separately masked fields; for example TYPE_CLASS_TEXT with
		// TYPE_TEXT_VARIATION_WEB_PASSWORD sets only secret, which keeps the initial text out of
		// the mirror.
		val cls = attribute.inputType and InputType.TYPE_MASK_CLASS
		val variation = attribute.inputType and InputType.TYPE_MASK_VARIATION
		numeric = cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE || cls == InputType.TYPE_CLASS_DATETIME
		phone = cls == InputType.TYPE_CLASS_PHONE
		signed = attribute.inputType and InputType.TYPE_NUMBER_FLAG_SIGNED != 0
		decimal = attribute.inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0
		secret = cls == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
			|| cls == InputType.TYPE_CLASS_TEXT && variation in setOf(
				InputType.TYPE_TEXT_VARIATION_PASSWORD,
				InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
			)
		email = cls == InputType.TYPE_CLASS_TEXT && variation in setOf(
			InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
		)
		url = cls == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_URI
		context.reset(
			attribute.initialSelStart,
			attribute.initialSelEnd,
			if (secret) null else attribute.getInitialTextBeforeCursor(EditorContext.LIMIT, 0)?.toString(),
			secret,
		)
		model.reset(numeric)
		lastSpace = 0L
		// Runs after model.reset because capsMode reads the page; shift starts as ONCE only when
		// the field asks for capitals and the editor reports a caps mode.
		model.shift = if (capsMode() != 0 && attribute.initialCapsMode != 0) KeyboardModel.Shift.ONCE else KeyboardModel.Shift.OFF
		render()
	}

	override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
		super.onStartInputView(info, restarting)
		loadOptions()
		render()
		updateCaps()
	}

	override fun onFinishInputView(finishingInput: Boolean) {
		cancelCaps()
		// Keeps the cursor but drops the mirrored text and the queued echoes, so the text has to
		// be read again later.
		context.reset(context.start, context.end, sensitive = secret)
		keyboard?.stopInteractions()
		lastSpace = 0L
		super.onFinishInputView(finishingInput)
	}

	override fun onFinishInput() {
		cancelCaps()
		context.reset()
		keyboard?.stopInteractions()
		info = null
		model.reset(false)
		lastSpace = 0L
		super.onFinishInput()
	}

	override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
		// False means the update echoes an edit already in the mirror or changes nothing. For
		// example, typing "a" at 5 queues 6, so a report of 6,6 is ignored.
		if (!context.selection(newSelStart, newSelEnd)) return
		cancelCaps()
		lastSpace = 0L
		if (model.shift != KeyboardModel.Shift.LOCKED) model.shift = KeyboardModel.Shift.OFF
		render()
		updateCaps()
	}

	override fun onDestroy() {
		cancelCaps()
		context.reset()
		caps.close()
		keyboard?.stopInteractions()
		super.onDestroy()
	}

	private fun capsMode(): Int {
		if (secret || email || url || !capitalization || model.page != KeyboardModel.Page.LETTERS) return 0
		return info?.inputType?.and(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) ?: 0
	}

	private fun updateCaps() {
		cancelCaps()
		// A locked shift is never overridden, and unknown text schedules an editor read after 100
		// ms instead of guessing.
		if (secret || model.shift == KeyboardModel.Shift.LOCKED) return
		val before = context.before
		if (before == null) {
			main.postDelayed(capsRefresh, 100)
			return
		}
		val mode = capsMode()
		if (mode == 0) return
		// With CAP_SENTENCES, text ending in "Hi. " yields ONCE and "Hi" yields OFF; render runs
		// only when shift actually changes.
		val next = if (TextUtils.getCapsMode(before, before.length, mode) != 0) KeyboardModel.Shift.ONCE else KeyboardModel.Shift.OFF
		if (next == model.shift) return
		model.shift = next
		render()
	}

	private fun queryCaps() {
		if (secret) return
		val connection = currentInputConnection ?: return
		// The read uses the connection captured now. updateCaps runs only when the snapshot was
		// accepted, so a rejected snapshot does not schedule another query.
		caps.request(
			read = { connection.getTextBeforeCursor(EditorContext.LIMIT, 0)?.toString() },
			apply = { text ->
				context.snapshot(text)
				if (context.before != null) updateCaps()
			},
		)
	}

	private fun render() {
		keyboard?.render(enterLabel(), email, url, phone, signed, decimal, secret)
	}

	private fun enterLabel(): String = when (effectiveAction()) {
		EditorInfo.IME_ACTION_GO -> "Go"
		EditorInfo.IME_ACTION_SEARCH -> "Search"
		EditorInfo.IME_ACTION_SEND -> "Send"
		EditorInfo.IME_ACTION_NEXT -> "Next"
		EditorInfo.IME_ACTION_DONE -> "Done"
		EditorInfo.IME_ACTION_PREVIOUS -> "Previous"
		else -> "return"
	}

	private fun effectiveAction(): Int {
		val value = info ?: return EditorInfo.IME_ACTION_NONE
		// NO_ENTER_ACTION overrides the action bits: IME_ACTION_SEARCH with that flag gives NONE,
		// so enter shows "return" and inserts a newline.
		return if (value.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) EditorInfo.IME_ACTION_NONE else value.imeOptions and EditorInfo.IME_MASK_ACTION
	}

	override fun cursor(steps: Int) {
		if (currentInputConnection == null || steps == 0) return
		cancelCaps()
		// Arrow results can't be predicted, so the mirror is cleared; one call sends at most 12
		// presses, e.g. steps -20 sends 12 lefts.
		context.unknownEdit()
		lastSpace = 0L
		val key = if (steps < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
		repeat(abs(steps).coerceAtMost(12)) { sendDownUpKeyEvents(key) }
		updateCaps()
	}

	override fun accent(value: String) {
		cancelCaps()
		commit(model.character(value))
	}

	override fun key(value: String) {
		val connection = currentInputConnection ?: return
		cancelCaps()
		if (value != "space") lastSpace = 0L
		when (value) {
			"shift" -> {
				model.shift(SystemClock.uptimeMillis())
				render()
			}
			"delete" -> {
				if (context.selected) {
					context.replace("")
					connection.commitText("", 1)
				} else {
					val before = context.before
					if (before.isNullOrEmpty()) {
						if (context.start != 0) {
							context.unknownEdit()
							sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
						}
					} else {
						// Deletes one grapheme cluster, so an e followed by a combining accent
						// loses both units at once.
						val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(before) }
						val start = iterator.preceding(before.length).coerceAtLeast(0)
						// A cluster starting at the mirror's first character may reach into text
						// the mirror cut off, so the DEL key event handles it and the mirror is
						// cleared.
						if (start == 0 && context.start > before.length) {
							context.unknownEdit()
							sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
						} else {
							val removeBefore = before.length - start
							context.replace("", removeBefore)
							connection.deleteSurroundingText(removeBefore, 0)
						}
					}
				}
				updateCaps()
			}
			"page" -> {
				model.page = if (model.page == KeyboardModel.Page.LETTERS) KeyboardModel.Page.NUMBERS else KeyboardModel.Page.LETTERS
				render()
			}
			"symbols" -> {
				model.page = if (model.page == KeyboardModel.Page.SYMBOLS) KeyboardModel.Page.NUMBERS else KeyboardModel.Page.SYMBOLS
				render()
			}
			"emoji" -> {
				model.page = if (model.page == KeyboardModel.Page.EMOJI) KeyboardModel.Page.LETTERS else KeyboardModel.Page.EMOJI
				render()
			}
			"enter" -> {
				val action = effectiveAction()
				// Without a real action, a newline is typed and mirrored. Otherwise the editor
				// performs the action, an ENTER key event is sent if it declines, and the mirror
				// is cleared.
				if (action in setOf(EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_UNSPECIFIED)) {
					context.replace("\n")
					connection.commitText("\n", 1)
					updateCaps()
				} else {
					context.unknownEdit()
					if (!connection.performEditorAction(action)) sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
				}
			}
			"space" -> {
				val now = SystemClock.uptimeMillis()
				// The period needs a plain text field, the option on, and a plain space 1 to 350
				// ms earlier. For "ok " that space follows a letter, so it becomes ". " in one
				// batch edit. lastSpace then resets, so a third space stays plain.
				val before = if (!secret && !email && !url && !numeric && period && now - lastSpace in 1..350) context.before?.takeLast(3).orEmpty() else ""
				if (before.length >= 2 && before.last() == ' ' && before[before.lastIndex - 1].isLetterOrDigit()) {
					connection.beginBatchEdit()
					try {
						context.replace(". ", 1)
						connection.deleteSurroundingText(1, 0)
						connection.commitText(". ", 1)
					} finally {
						connection.endBatchEdit()
					}
					lastSpace = 0L
				} else {
					context.replace(" ")
					connection.commitText(" ", 1)
					lastSpace = now
				}
				updateCaps()
			}
			else -> commit(model.character(value))
		}
	}

	private fun commit(value: String) {
		context.replace(value)
		currentInputConnection?.commitText(value, 1)
		val before = model.shift
		model.typed()
		// CAP_CHARACTERS fields re-arm a one-shot shift after every character unless shift is
		// locked.
		if (capsMode() and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS != 0 && before != KeyboardModel.Shift.LOCKED) model.shift = KeyboardModel.Shift.ONCE
		if (before != model.shift) render()
		updateCaps()
	}
	/**
	 * False keeps the keyboard out of fullscreen extract mode.
	 */
	override fun onEvaluateFullscreenMode() = false
}
