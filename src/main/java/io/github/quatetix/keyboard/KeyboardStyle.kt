/*
 * Helpers that build key backgrounds sized in density-independent pixels: rounded fills, ripple
 * plates and pressed-state plates tinted toward the text colour. It also opens the private
 * keyboard preferences file.
 */
package io.github.quatetix.keyboard

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable

/**
 * The result is truncated, not rounded: 9 at density 2.625 gives 23.625, which becomes 23.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.color(id: Int): Int = getColor(id)
fun Context.plate(fill: Int, radius: Int = 12) = GradientDrawable().apply {
  setColor(fill); cornerRadius = dp(radius).toFloat()
}
/**
 * The white plate is the ripple's mask and only bounds the ripple to the rounded shape.
 */
fun Context.touchPlate(fill: Int, radius: Int = 10) =
  RippleDrawable(ColorStateList.valueOf(color(R.color.aurora_border)), plate(fill, radius), plate(Color.WHITE, radius))

// Mixes 82% of the first channel with 18% of the second.
private fun blend(a: Int, b: Int) = (a * 82 + b * 18) / 100
fun Context.preferences(): SharedPreferences = getSharedPreferences("keyboard_options", Context.MODE_PRIVATE)
fun Context.keyPlate(fill: Int, radius: Int = 9): StateListDrawable {
  val text = color(R.color.aurora_text)
  val pressed = Color.rgb(
    blend(Color.red(fill), Color.red(text)),
    blend(Color.green(fill), Color.green(text)),
    blend(Color.blue(fill), Color.blue(text)),
  )
  return StateListDrawable().apply {
    // With zero fades the pressed colour switches instantly.
    setEnterFadeDuration(0)
    setExitFadeDuration(0)
    addState(intArrayOf(android.R.attr.state_pressed), plate(pressed, radius))
    // The empty state set matches every state, so it must come after the pressed entry, because
    // the first matching entry wins.
    addState(intArrayOf(), plate(fill, radius))
  }
}
