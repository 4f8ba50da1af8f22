/*
 * Stores up to 20 strings, newest first, as a JSON array in private preferences.
 */
package com.caldatro.orp

import android.content.Context
import org.json.JSONArray

object VoiceHistory {
    /**
     * Unreadable stored data yields an empty list rather than an exception.
     */
    fun recent(context: Context): List<String> = try { val items=JSONArray(context.getSharedPreferences("orb_history", Context.MODE_PRIVATE).getString("items","[]")); (0 until items.length()).map{items.getString(it)} } catch (e: Throwable) { emptyList() }
    /**
     * Skips only a repeat of the newest entry; older duplicates stay.
     */
    @Synchronized fun save(context: Context, value: String) { val list=recent(context); val next=(if (list.firstOrNull() != value) listOf(value)+list else list).take(20); context.getSharedPreferences("orb_history", Context.MODE_PRIVATE).edit().putString("items", JSONArray(next).toString()).apply() }
    fun clear(context: Context) { context.getSharedPreferences("orb_history", Context.MODE_PRIVATE).edit().clear().apply() }
}
