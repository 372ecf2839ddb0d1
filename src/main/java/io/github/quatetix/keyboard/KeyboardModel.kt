/*
 * Holds the keyboard's page and shift state and builds the key labels for the current page.
 * shift() cycles off, once, off, and a quick second tap locks caps. typed() ends a one-shot shift
 * after a character. character() applies shift on the letters page only. reset() picks the digits
 * or letters page and clears shift.
 */
package io.github.quatetix.keyboard

import java.text.DecimalFormatSymbols
import java.util.Locale

class KeyboardModel {
  enum class Shift { OFF, ONCE, LOCKED }
  enum class Page { LETTERS, NUMBERS, SYMBOLS, EMOJI, DIGITS }
  var page = Page.LETTERS
  var shift = Shift.OFF
  private var lastShift = Long.MIN_VALUE

  fun reset(numeric: Boolean) {
    page = if (numeric) Page.DIGITS else Page.LETTERS
    shift = Shift.OFF
    lastShift = Long.MIN_VALUE
  }

  // A second shift tap within 350 ms locks caps.
  fun shift(now: Long) {
    shift = when {
      shift == Shift.LOCKED -> Shift.OFF
      // The sentinel check means "no earlier tap" and keeps the subtraction from overflowing. Taps
      // at 1000 and 1200 are 200 apart, which locks caps.
      lastShift != Long.MIN_VALUE && now - lastShift in 0..350 -> Shift.LOCKED
      shift == Shift.ONCE -> Shift.OFF
      else -> Shift.ONCE
    }
    // The time is also recorded when unlocking, so another tap within 350 ms locks again.
    lastShift = now
  }

  fun typed() {
    if (shift == Shift.ONCE) shift = Shift.OFF
    // Clearing the time stops a shift tap after a character from counting as a double tap.
    lastShift = Long.MIN_VALUE
  }

  fun character(value: String): String =
    if (shift != Shift.OFF && page == Page.LETTERS) value.uppercase(Locale.ROOT) else value

  fun rows(phone: Boolean = false, signed: Boolean = false, decimal: Boolean = false): List<List<String>> = when (page) {
    Page.LETTERS -> listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").map { it.map(Char::toString) }
    Page.NUMBERS -> listOf("1234567890", "-/:;()€&@\"", ".,?!'").map { it.map(Char::toString) }
    Page.SYMBOLS -> listOf("[]{}#%^*+=", "_\\|~<>$£¥•", ".,?!'").map { it.map(Char::toString) }
    Page.EMOJI -> listOf(
      listOf("😀", "😊", "😂", "🥰", "😎", "🤔", "😢"),
      listOf("👍", "👎", "👏", "🙏", "❤️", "🎉", "✅"),
      listOf("☀️", "🌧️", "🔥", "💡", "📅", "☕", "✨"),
    )
    Page.DIGITS -> listOf(
      listOf("1", "2", "3"),
      listOf("4", "5", "6"),
      listOf("7", "8", "9"),
      if (phone) listOf("*", "0", "#", "+") else buildList {
        if (signed) add("-")
        add("0")
        // This uses the default locale's separator, so it may be a comma.
        if (decimal) add(DecimalFormatSymbols.getInstance().decimalSeparator.toString())
      },
    )
  }

  companion object {
    /**
     * Maps each lowercase base letter to a string whose characters are its alternatives.
     */
    val accents = mapOf(
      "a" to "áàâäãåæ",
      "c" to "čćç",
      "d" to "đ",
      "e" to "éèêëę",
      "i" to "íìîï",
      "l" to "ł",
      "n" to "ñń",
      "o" to "óòôöõøœ",
      "s" to "šśß",
      "u" to "úùûü",
      "y" to "ýÿ",
      "z" to "žźż",
    )
  }
}
