/*
 * Builds the keyboard's setup and settings screen in code, with no layout file: a fixed header
 * above a scrolling column of setup buttons, preference switches, a practice text field and notes.
 * onCreate assembles the views once through the text, button and toggle helpers. onResume re-reads
 * which input methods are enabled and which is the default, then rewrites the status line, so
 * coming back from system settings shows the current state. Each switch reads and writes a boolean
 * through preferences(), so a change is stored as soon as it is toggled.
 */
package io.github.quatetix.keyboard

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

class MainActivity : Activity() {
    /**
     * Created in onCreate and filled in onResume, which the lifecycle always runs after onCreate,
     * so the lateinit is set before it is read.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = getColor(R.color.aurora_background)
        window.navigationBarColor = getColor(R.color.aurora_background)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(12), dp(22), dp(20))
            setBackgroundColor(getColor(R.color.aurora_background))
            // Padding is recomputed from the base values plus the insets on every inset change,
            // not added to the current padding, so repeated calls do not pile up. The bottom uses
            // the larger of the bar and the keyboard: with a 48 px navigation bar and an 800 px
            // IME, the bottom padding is dp(20) + 800.
            setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val ime = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(
                    dp(22) + bars.left,
                    dp(12) + bars.top,
                    dp(22) + bars.right,
                    dp(20) + maxOf(bars.bottom, ime.bottom),
                )
                insets
            }
        }

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("Aurora Keyboard", 25f, bold = true), LinearLayout.LayoutParams(0, dp(54), 1f))
            // versionName may be null, in which case the header shows an empty label.
            addView(text(packageManager.getPackageInfo(packageName, 0).versionName ?: "", 13f))
        })

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Zero height with weight 1 gives the ScrollView all of the root's height left after the
        // header, so only the content scrolls. fillViewport stretches short content to fill it.
        ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            addView(content)
        }.also { root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }

        content.addView(text("A little more Aurora.\nEvery time you type.", 30f, bold = true).apply {
            setPadding(0, dp(24), 0, dp(14))
        })
        content.addView(text("Simple QWERTY typing, rounded keys and a palette that follows your phone.", 16f))

        // Starts empty; onResume supplies the text.
        status = text("", 14f).apply {
            setPadding(0, dp(22), 0, dp(8))
            setTextColor(getColor(R.color.aurora_secondary))
        }
        content.addView(status)

        // Opens the system screen where the keyboard is enabled; the status line refreshes in
        // onResume on return.
        button(content, "1  ·  Enable Aurora Keyboard") {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        button(content, "2  ·  Choose keyboard") {
            // Shows the system dialog for switching the current keyboard.
            getSystemService(InputMethodManager::class.java).showInputMethodPicker()
        }

        content.addView(text("Typing", 20f, bold = true).apply {
            setPadding(0, dp(24), 0, dp(10))
        })
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = plate(getColor(R.color.aurora_surface), 20)
            setPadding(dp(14), dp(4), dp(14), dp(4))
        }.also { preferences ->
            toggle(preferences, "Key vibration", "haptic", false)
            preferences.addView(text("Short, light feedback that follows your system vibration settings.", 13f).apply {
                setTextColor(getColor(R.color.aurora_secondary))
                setPadding(0, 0, 0, dp(8))
            })
            // Each toggle stores under its own key. Vibration starts off and these two start on
            // until the user first changes them.
            toggle(preferences, "Automatic capitalization", "capitalization", true)
            toggle(preferences, "Double-space for a period", "period", true)
        })

        content.addView(text("Try it here", 20f, bold = true).apply {
            setPadding(0, dp(24), 0, dp(10))
        })
        content.addView(EditText(this).apply {
            id = R.id.typing_demo
            // The preview text is not kept when the activity is recreated.
            isSaveEnabled = false
            hint = "Write something…"
            minLines = 2
            maxLines = 4
            // CAP_SENTENCES asks the active keyboard to capitalize sentence starts, so the
            // capitalization setting can be tried here.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            textSize = 18f
            setTextColor(getColor(R.color.aurora_text))
            setHintTextColor(getColor(R.color.aurora_secondary))
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = plate(getColor(R.color.aurora_surface), 18)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        content.addView(text("On your device", 20f, bold = true).apply {
            setPadding(0, dp(24), 0, dp(8))
        })
        content.addView(text(
            "No network permission. No typing history. No account.\n\n" +
                "Long-press letters for accents such as č, š and ž. Double-tap Shift for Caps Lock. " +
                "Drag left/right on Space to move the cursor through long text. Hold near a keyboard edge " +
                "to keep moving. Keyboard settings are available here; use Android’s keyboard picker to switch keyboards.\n\n" +
                "This first preview has no autocorrect, swipe typing, voice input or password suggestion strip.",
            14f,
        ).apply {
            setTextColor(getColor(R.color.aurora_secondary))
            setPadding(0, 0, 0, dp(20))
        })

        // Lets the root, which comes before the text field in view order, take the initial focus.
        root.isFocusableInTouchMode = true
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // True when any enabled input method belongs to this package.
        val enabled = getSystemService(InputMethodManager::class.java)
            .enabledInputMethodList
            .any { it.packageName == packageName }
        // The default input method setting holds a component string that starts with the package
        // name and a slash. A null value counts as not selected. The slash keeps a package whose
        // name only begins with this one from matching.
        val selected = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.startsWith("$packageName/") == true
        // selected is tested first because a selected keyboard is also enabled. For example,
        // enabled but not default gives the second message.
        status.text = when {
            selected -> "Ready to type · QWERTY"
            enabled -> "Enabled · choose Aurora to start typing"
            else -> "Set up in two steps"
        }
    }

    /**
     * Returns an unattached TextView in the shared text color. Callers add it themselves and may
     * override its color and padding. textSize is in scaled pixels.
     */
    private fun text(label: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = label
        textSize = size
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(getColor(R.color.aurora_text))
        if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    /**
     * Adds a full-width row, 54 dp tall with 10 dp below, styled as a button. It is focusable, so
     * it can also be reached without touch, and a click runs action.
     */
    private fun button(parent: LinearLayout, label: String, action: () -> Unit) {
        parent.addView(text(label, 16f, bold = true).apply {
            background = touchPlate(getColor(R.color.aurora_elevated), 24)
            setPadding(dp(18), 0, dp(18), 0)
            isFocusable = true
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)).apply { bottomMargin = dp(10) })
    }

    // Switch bound to a boolean keyboard preference.
    private fun toggle(parent: LinearLayout, label: String, name: String, defaultValue: Boolean) {
        // Shows the stored value, or defaultValue when nothing is stored yet. apply() writes each
        // change without waiting for the disk.
        parent.addView(Switch(this).apply {
            text = label
            textSize = 15f
            setTextColor(getColor(R.color.aurora_text))
            isChecked = preferences().getBoolean(name, defaultValue)
            // The listener is attached after isChecked is set, so the initial assignment does not
            // write back to preferences.
            setOnCheckedChangeListener { _, checked ->
                preferences().edit().putBoolean(name, checked).apply()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
    }
}
