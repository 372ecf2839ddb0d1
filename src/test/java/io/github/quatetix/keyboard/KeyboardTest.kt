/*
 * Drives the keyboard service through Typing: each test builds a focused EditText of some input
 * type, attaches a fresh AuroraInputMethod, taps keys by their visible labels and checks the
 * editor's text, the labels shown and the shift state. Timing rules such as double taps and double
 * spaces are stepped with later(), which moves the main-looper clock, and work the keyboard does
 * on its own threads is awaited with waitFor().
 */
package io.github.quatetix.keyboard

import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_PHONE
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
import android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
import android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
import android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
import android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
import android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
import android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
import android.text.InputType.TYPE_TEXT_VARIATION_URI
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * Each call makes a new activity, editor and service, so several Typing objects in one test
     * share no state; the cursor starts at the end of text.
     */
    private fun typing(type: Int, options: Int = 0, text: String = "") = Typing(editor(type, options, text))
    private val Typing.text get() = field.text.toString()
    private val Typing.labels get() = keyboard.labels()
    /**
     * The letters page labels keys in the case they will type, so an H label means shift or
     * automatic capitals are on; this reads correctly only while the letters page is shown.
     */
    private fun Typing.shifted() = "H" in labels
    /**
     * One label per character, e.g. "qwe" gives q, w, e.
     */
    private fun letters(rows: String) = rows.map(Char::toString)
    /**
     * Long presses open a PopupWindow; the application shadow keeps the latest one, whose content
     * view holds the alternative keys.
     */
    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    @Test
    fun lettersPageCommitsTappedLetters() {
        val typing = typing(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE)
        // Labels come in depth-first view order: three letter rows with shift before and delete
        // after the last one, then the bottom row; with IME_ACTION_NONE the enter key reads
        // return.
        val page = letters("qwertyuiopasdfghjkl") + "⇧" + letters("zxcvbnm") + listOf("⌫", "123", "☺\uFE0E", "space", ".", "return")
        assertEquals(page, typing.labels)
        typing.tap("h", "i")
        assertEquals("hi", typing.text)
    }

    @Test
    fun shiftOnceLocksOnDoubleTapAndSurvivesOnlyAsLockACursorMove() {
        val typing = typing(TYPE_CLASS_TEXT)
        typing.tap("⇧", "H", "i")
        assertEquals("Hi", typing.text)
        // Two quick taps lock shift, so both letters come out upper case and the key then shows ⇪.
        typing.tap("⇧", "⇧", "H", "I")
        assertEquals("HiHI", typing.text)
        typing.tap("⇪")
        assertTrue("⇧" in typing.labels && !typing.shifted())
        // The 400 ms wait keeps the next shift tap from pairing with the earlier one as a double
        // tap.
        later(400)
        typing.tap("⇧")
        // A one-shot shift is dropped when the cursor moves from outside, while the lock set below
        // survives the same move.
        typing.moveCursor(1)
        assertFalse(typing.shifted())
        later(400)
        typing.tap("⇧", "⇧")
        typing.moveCursor(2)
        assertTrue("⇪" in typing.labels && typing.shifted())
    }

    @Test
    fun automaticCapitalsFollowTheEditorsFlags() {
        val sentences = typing(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_SENTENCES)
        assertTrue(sentences.shifted())
        sentences.tap("H", "i", ".")
        // After the period shift stays off; only the space that follows starts a new sentence.
        assertFalse(sentences.shifted())
        sentences.tap("space")
        assertTrue(sentences.shifted())
        val words = typing(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_WORDS)
        words.tap("H", "i")
        assertFalse(words.shifted())
        words.tap("space")
        assertTrue(words.shifted())
        val characters = typing(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_CHARACTERS)
        characters.tap("H", "I")
        assertEquals("HI", characters.text)
        // Password, email and URI fields get no automatic capitals even when they ask for sentence
        // capitals.
        for (variation in listOf(TYPE_TEXT_VARIATION_PASSWORD, TYPE_TEXT_VARIATION_EMAIL_ADDRESS, TYPE_TEXT_VARIATION_URI)) {
            assertFalse(typing(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_SENTENCES or variation).shifted())
        }
    }

    @Test
    fun capitalsWaitForTheEditorsTextWhenTheCursorMovesFromOutside() {
        val typing = typing(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_SENTENCES, text = "Hi. there")
        assertFalse(typing.shifted())
        // Index 4 is just after "Hi. ", where a sentence starts; since the cursor moved without
        // the keyboard, it must read the editor's text again before shifting, so the test waits
        // rather than checking at once.
        typing.moveCursor(4)
        later(100)
        waitFor { typing.shifted() }
    }

    @Test
    fun deleteRemovesAGraphemeTheSelectionOrSendsAKey() {
        // e plus a combining acute accent is one grapheme of two chars, so one delete removes both
        // and leaves "a".
        val accent = typing(TYPE_CLASS_TEXT, text = "ae\u0301")
        accent.tap("⌫")
        assertEquals("a", accent.text)
        val selection = typing(TYPE_CLASS_TEXT, text = "hello")
        // Selecting 1 to 4 of "hello" marks "ell"; delete removes the whole selection, leaving
        // "ho".
        selection.reporting { selection.field.setSelection(1, 4) }
        selection.tap("⌫")
        assertEquals("ho", selection.text)
        val unknown = typing(TYPE_CLASS_TEXT, text = "Hi. there")
        unknown.moveCursor(4)
        // After the outside move delete still removes the space before index 4; idle() lets queued
        // work finish before the check.
        unknown.tap("⌫")
        idle()
        assertEquals("Hi.there", unknown.text)
    }

    @Test
    fun enterInsertsANewlineOrPerformsTheEditorsAction() {
        val plain = typing(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE, "a")
        plain.tap("return")
        assertEquals("a\n", plain.text)
        val go = typing(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO)
        val actions = mutableListOf<Int>()
        // The enter key is labelled with the field's action, Go here, and tapping it reaches the
        // listener instead of typing.
        go.field.setOnEditorActionListener { _, action, _ -> actions += action; true }
        go.tap("Go")
        assertEquals(listOf(EditorInfo.IME_ACTION_GO), actions)
        // IME_FLAG_NO_ENTER_ACTION keeps the enter key a newline though the field names an action.
        val noAction = typing(TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO or EditorInfo.IME_FLAG_NO_ENTER_ACTION, "a")
        noAction.tap("return")
        assertEquals("a\n", noAction.text)
    }

    @Test
    fun quickDoubleSpaceAfterALetterEndsTheSentence() {
        val quick = typing(TYPE_CLASS_TEXT, text = "end")
        // Two spaces 100 ms apart after a letter turn the first into a period; 400 ms apart they
        // stay two spaces.
        quick.tap("space")
        later(100)
        quick.tap("space")
        assertEquals("end. ", quick.text)
        val slow = typing(TYPE_CLASS_TEXT, text = "end")
        slow.tap("space")
        later(400)
        slow.tap("space")
        assertEquals("end  ", slow.text)
    }

    @Test
    fun pagesSwitchBetweenLettersNumbersSymbolsAndEmoji() {
        val typing = typing(TYPE_CLASS_TEXT)
        typing.tap("123")
        assertTrue(typing.labels.containsAll(letters("1234567890") + "#+=" + "ABC"))
        typing.tap("#+=")
        assertTrue(typing.labels.containsAll(letters("[]{}#%^*+=") + "123"))
        typing.tap("123")
        assertTrue("1" in typing.labels)
        typing.tap("ABC")
        assertTrue("q" in typing.labels)
        typing.tap("☺\uFE0E")
        assertTrue(typing.labels.containsAll(listOf("😀", "👍", "☀️")))
        typing.tap("ABC")
        assertTrue("q" in typing.labels)
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun digitFieldsGetTheDigitPad() {
        val number = typing(TYPE_CLASS_NUMBER)
        assertEquals(letters("1234567890") + "⌫" + "Done", number.labels)
        // A signed field puts a minus key before 0 on the digit pad.
        assertEquals(letters("123456789") + "-" + "0" + "⌫" + "Done", typing(TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_SIGNED).labels)
        assertTrue("," in typing(TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL).labels)
        val phone = typing(TYPE_CLASS_PHONE)
        assertTrue(phone.labels.containsAll(listOf("*\n#", "0\n+")))
        // Phone keys show two lines, the tap character over the long-press one: long-pressing 0
        // offers +, tapping the star key types *, giving "+*".
        phone.keyboard.labelled("0\n+").performLongClick()
        popup().contentView.labelled("+").performClick()
        phone.tap("*\n#")
        assertEquals("+*", phone.text)
    }

    @Test
    fun longPressOnALetterOffersItsAccents() {
        val typing = typing(TYPE_CLASS_TEXT)
        typing.keyboard.labelled("e").performLongClick()
        assertEquals(letters("éèêëę"), popup().contentView.labels())
        popup().contentView.labelled("é").performClick()
        // With shift on, the long press on E offers the upper-case forms.
        typing.tap("⇧")
        typing.keyboard.labelled("E").performLongClick()
        popup().contentView.labelled("É").performClick()
        assertEquals("éÉ", typing.text)
    }

    @Test
    fun emailAndUrlFieldsGetTheirKeyAndPasswordsStayPrivate() {
        assertTrue("@" in typing(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_EMAIL_ADDRESS).labels)
        assertTrue("/" in typing(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_URI).labels)
        val reads = mutableListOf<Int>()
        // The wrapper records every read of the text before the cursor, so the test can check that
        // the password field is never read.
        val password = Typing(editor(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_SENTENCES or TYPE_TEXT_VARIATION_PASSWORD, text = "ab")) { connection ->
            object : InputConnectionWrapper(connection, false) {
                override fun getTextBeforeCursor(length: Int, flags: Int): CharSequence? {
                    reads += length
                    return super.getTextBeforeCursor(length, flags)
                }
            }
        }
        // In the password field: no sentence capitals, no accent popup as performLongClick returns
        // false, no period from a quick double space, and the cursor move causes no read within
        // the 200 ms allowed.
        assertFalse(password.shifted())
        assertFalse(password.keyboard.labelled("e").performLongClick())
        password.tap("space")
        later(100)
        password.tap("space")
        password.moveCursor(1)
        later(200)
        assertEquals("ab  ", password.text)
        assertEquals(emptyList<Int>(), reads)
    }
}
