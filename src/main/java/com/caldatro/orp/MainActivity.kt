/*
 * Builds the settings screen in code as one scrolling column: a status line, connection fields,
 * mode choice, orb size, usage, account deletion and a filterable voice history. Every network
 * action goes through background, which runs it on a new thread and posts its returned text, or
 * the exception's message, to the status line. Settings go to a preference file that the orb
 * service also reads. showHistory reloads the stored entries and swaps the filter's text watcher,
 * and renderHistory draws the entries that match a filter.
 */
package com.caldatro.orp

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

class MainActivity : Activity() {
    /**
     * The orb service reads this same file, so the mode and orb size chosen here apply to
     * dictation.
     */
    val prefs: SharedPreferences by lazy { getSharedPreferences("ilo_orp_settings", MODE_PRIVATE) }
    internal lateinit var status: TextView
    internal lateinit var history: LinearLayout
    private lateinit var api: VoiceApi
    private lateinit var filter: EditText
    private var watcher: MainActivityHistoryWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = VoiceApi(this)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this)
        column.addView(status)
        column.addView(button("Check connection") { background { api.checkConnection(); "Connected." } })

        val address = EditText(this).apply { hint = "Service address"; setText(prefs.getString("base_url", "")) }
        val code = EditText(this).apply { hint = "Access code"; setText(prefs.getString("token", "")) }
        column.addView(address)
        column.addView(code)
        column.addView(button("Connect") {
            // Surrounding spaces and trailing slashes are dropped, so a padded address ending in a
            // slash is saved bare.
            val base = address.text.toString().trim().trimEnd('/')
            val token = code.text.toString()
            background {
                api.checkCredentials(base, token)
                // Reached only when checkCredentials returns without throwing, so a rejected
                // address or code is never saved.
                prefs.edit().putString("base_url", base).putString("token", token).apply()
                "Connected. Address and access code saved."
            }
        })

        val saved = VoiceMode.saved(prefs.getString("mode", null))
        column.addView(RadioGroup(this).apply {
            VoiceMode.values().forEach { mode ->
                addView(RadioButton(context).apply {
                    text = mode.title
                    isChecked = mode == saved
                    setOnClickListener { prefs.edit().putString("mode", mode.name).apply() }
                })
            }
        })

        // Orb diameters in dp; the bar starts at the saved size without writing it.
        val sizes = intArrayOf(48, 64, 80)
        val sizeLabel = TextView(this)
        val sizeListener = MainActivitySettingsSeekListener(sizeLabel, arrayOf("Small", "Medium", "Large"), this, sizes)
        // With nothing stored, the default 64 gives index 1, the middle size.
        val index = sizes.indexOf(prefs.getInt("bubble_size", 64))
        val sizeBar = SeekBar(this).apply { max = sizes.size - 1; progress = index; setOnSeekBarChangeListener(sizeListener) }
        // The listener is attached only after progress is set, so this direct call is what first
        // fills the label.
        sizeListener.onProgressChanged(sizeBar, index, false)
        column.addView(sizeLabel)
        column.addView(sizeBar)

        column.addView(button("Usage") {
            background {
                val usage = api.usage()
                // A missing field makes getInt or getString throw, and background then shows that
                // exception's message.
                if (!usage.getBoolean("metered")) "Unmetered plan."
                else "Voice: ${usage.getInt("voice_seconds_remaining")} of ${usage.getInt("voice_seconds_limit")} s left. " +
                    "AI commands left: ${usage.getInt("ai_commands_remaining")}. Period ends ${usage.getString("period_end")}."
            }
        })
        column.addView(button("Delete account") {
            // Nothing is sent until the dialog's Delete button is pressed; Cancel only closes it.
            AlertDialog.Builder(this).setMessage("Delete your cloud account? This cannot be undone.")
                .setPositiveButton("Delete") { _, _ -> background { api.deleteAccount(); "Account deleted." } }
                .setNegativeButton("Cancel", null).show()
        })

        filter = EditText(this).apply { hint = "Filter history" }
        history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(filter)
        column.addView(button("Clear history") { VoiceHistory.clear(this); showHistory() })
        column.addView(history)
        showHistory()
        setContentView(ScrollView(this).apply { addView(column) })
    }

    internal fun transform(entry: String) = background {
        // Runs on the background thread: the result is saved to history there, the list is redrawn
        // on the UI thread, and the result itself becomes the status text.
        api.transform(entry, VoiceMode.saved(prefs.getString("mode", null))).also {
            VoiceHistory.save(this, it)
            runOnUiThread { showHistory() }
        }
    }

    // A new watcher over the stored entries, so filtering never brings cleared ones back.
    private fun showHistory() {
        val all = VoiceHistory.recent(this)
        watcher?.let(filter::removeTextChangedListener)
        watcher = MainActivityHistoryWatcher(history, all, this).also(filter::addTextChangedListener)
        // Drawn with the current filter text, so a redraw keeps the list filtered.
        renderHistory(history, all, this, filter.text.toString())
    }

    // Runs a voice service call off the main thread and shows its outcome in the status line.
    private fun background(work: () -> String) {
        Thread {
            // Only Exception is caught; an exception with no message is shown by its toString.
            val text = try { work() } catch (e: Exception) { e.message ?: e.toString() }
            runOnUiThread { status.text = text }
        }.start()
    }

    private fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() } }
}

/** Lists the entries that contain the filter text, case ignored, newest first; a tap transforms one. */
internal fun renderHistory(layout: LinearLayout, all: List<String>, activity: MainActivity, filter: String) {
    layout.removeAllViews()
    // An empty filter matches every entry; "BUY" keeps "Buy milk." and "buy bread." but not "Call
    // Anna.".
    all.filter { it.contains(filter, ignoreCase = true) }.forEach { entry ->
        layout.addView(TextView(activity).apply { text = entry; setOnClickListener { activity.transform(entry) } })
    }
}
