/*
 * Redraws the history list into the given layout each time the watched text changes, passing the
 * full list and the current text to renderHistory.
 */
package com.caldatro.orp

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

internal class MainActivityHistoryWatcher(
    private val layout: LinearLayout,
    private val all: List<String>,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * A null sequence becomes an empty string, so renderHistory always gets a non-null query.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderHistory(layout, all, activity, s?.toString().orEmpty())
    override fun afterTextChanged(s: Editable?) {}
}
