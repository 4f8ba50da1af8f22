/*
 * Robolectric tests that drive the settings screen through its own widgets against a local mock
 * voice server, then check the status line, the saved preferences and the stored history. Helpers
 * find widgets by text or hint across the whole view tree. outcome clicks one and pumps the main
 * looper until background has posted new status text.
 */
package com.caldatro.orp

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Lists this view and all its descendants depth first, with the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    private fun MainActivity.views() = window.decorView.all()

    /**
     * Fields are found by hint, buttons and history rows by text; first throws when nothing
     * matches.
     */
    private fun MainActivity.view(label: String) = views().filterIsInstance<TextView>().first { it.text.toString() == label || it.hint?.toString() == label }

    private fun MainActivity.outcome(label: String, confirm: Boolean = false): String {
        // Cleared first so awaitMain waits for this click's outcome, not an earlier one.
        status.text = ""
        view(label).performClick()
        // Presses Delete in the confirmation dialog that the click opened.
        if (confirm) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { status.text.isNotEmpty() }
        return status.text.toString()
    }

    @Test
    fun checkConnectionShowsConnected() = voiceServer(reply("""{"status": "ready"}""")).use { server ->
        useAccessCode()
        assertEquals("Connected.", start().outcome("Check connection"))
        // useAccessCode stores "code", which must arrive behind the Bearer prefix.
        assertEquals("Bearer code", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun connectSavesOnlyWhatTheServiceAccepts() = voiceServer(reply("{}", 401), reply("""{"status": "ready"}""")).use {
        val activity = start()
        activity.view("Service address").text = " https://hosted-backend.example/ "
        activity.view("Access code").text = "wrong"
        assertEquals("Connection rejected (401). Check the address and access token.", activity.outcome("Connect"))
        assertFalse(settings().contains("token"))
        activity.view("Access code").text = "right"
        activity.outcome("Connect")
        assertEquals("right", settings().getString("token", null))
        // Surrounding spaces and the trailing slash are gone from the saved address.
        assertEquals("https://hosted-backend.example", settings().getString("base_url", null))
    }

    @Test
    fun modeAndOrbSizeAreSavedAndReadBack() {
        val activity = start()
        // Opening the screen shows the default size without storing it.
        assertFalse(settings().contains("bubble_size"))
        activity.view("AI").performClick()
        val bar = activity.views().filterIsInstance<SeekBar>().single()
        // Progress 2 picks the third size, 80 dp, and is stored as if the user had dragged.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 2, true)
        assertEquals("AI", settings().getString("mode", null))
        assertEquals(80, settings().getInt("bubble_size", 0))
        val again = start()
        assertTrue((again.view("AI") as RadioButton).isChecked)
        assertEquals(2, again.views().filterIsInstance<SeekBar>().single().progress)
        // Throws unless the size label reads "Large" after reopening.
        again.view("Large")
    }

    @Test
    fun filterShowsMatchingEntriesAndClearEmptiesTheList() {
        listOf("Buy milk.", "Call Anna.", "buy bread.").forEach { VoiceHistory.save(app, it) }
        val activity = start()
        activity.view("Filter history").text = "BUY"
        // drop(1) skips the history layout itself; the newest entry comes first, and the
        // case-insensitive filter drops "Call Anna.".
        assertEquals(listOf("buy bread.", "Buy milk."), activity.history.all().drop(1).map { (it as TextView).text.toString() })
        activity.view("Clear history").performClick()
        // Emptying the filter after clearing must not bring the old entries back.
        activity.view("Filter history").text = ""
        assertEquals(0, activity.history.childCount)
    }

    @Test
    fun tappingAnEntryShowsAndSavesItsTransform() = voiceServer(reply("""{"result": "CALL ANNA."}""")).use { server ->
        useAccessCode(mode = "AI")
        VoiceHistory.save(app, "call anna")
        assertEquals("CALL ANNA.", start().outcome("call anna"))
        // The saved mode "AI" is sent in lower case.
        assertEquals("ai", JSONObject(server.takeRequest().body.readUtf8()).getString("mode"))
        assertEquals(listOf("CALL ANNA.", "call anna"), VoiceHistory.recent(app))
    }

    @Test
    fun usageShowsTheMeteredFigures() = voiceServer(reply("""{"metered": true, "voice_seconds_limit": 600, "voice_seconds_used": 90,
        "voice_seconds_remaining": 510, "ai_commands_remaining": 7, "period_end": "2027-01-01"}""")).use {
        useAccessCode()
        assertEquals("Voice: 510 of 600 s left. AI commands left: 7. Period ends 2027-01-01.", start().outcome("Usage"))
    }

    @Test
    fun deleteNeedsACloudSession() = voiceServer(reply("""{"deleted": true}""")).use { server ->
        val activity = start()
        // Without a session the call is refused before it uses the one queued reply. The second
        // attempt gets that reply after a session token is stored.
        assertEquals("Private preview has no cloud account.", activity.outcome("Delete account", confirm = true))
        account().edit().putString("access_token", "session").commit()
        assertEquals("Account deleted.", activity.outcome("Delete account", confirm = true))
        assertEquals("DELETE MY ACCOUNT", JSONObject(server.takeRequest().body.readUtf8()).getString("confirmation"))
    }
}
