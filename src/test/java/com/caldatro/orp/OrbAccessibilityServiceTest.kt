/*
 * Robolectric tests that connect the orb service, focus a fake editable field and tap the orb
 * against a mock voice server. dictate plays the system's and the microphone's parts between the
 * two taps. The tests then check the typed text, history, request body and toasts.
 */
package com.caldatro.orp

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OrbAccessibilityServiceTest {
    /**
     * What ACTION_SET_TEXT was given; null means nothing was typed.
     */
    private var typed: CharSequence? = null
    private val field = AccessibilityNodeInfo().apply {
        isEditable = true
        // Existing text, so the result must be appended after a space.
        text = "Note:"
        shadowOf(this).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) typed = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            true
        }
    }

    private fun orb(): View {
        val service = Robolectric.setupService(OrbAccessibilityService::class.java)
        service.onServiceConnected()
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED).also { shadowOf(it).setSourceNode(field) })
        // The orb is the last view added to the window manager.
        return Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.last()
    }

    private fun dictate(words: String) {
        val orb = orb()
        orb.performClick()
        // The system's part: run the foreground service the orb started.
        val mic = Robolectric.buildService(MicSessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(R.drawable.ic_ilo_orb, shadowOf(mic).lastForegroundNotification.smallIcon.resId)
        assertNotNull((orb as ImageView).drawable)
        // ShadowMediaRecorder writes nothing: the test is the microphone.
        File(app.cacheDir, "dictation.m4a").writeText(words)
        // Advances the main-looper clock by 1500 ms, which becomes the recording's duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        orb.performClick()
    }

    @Test
    fun dictationTypesTheResultIntoTheFocusedField() = voiceServer(reply("""{"transcript": "hello", "result": "Hello."}""")).use { server ->
        useAccessCode(mode = "AI")
        dictate("hello")
        awaitMain { typed != null }
        assertEquals("Note: Hello.", typed.toString())
        assertEquals(listOf("Hello."), VoiceHistory.recent(app))
        // warmUp's /health requests may come first, so the voice upload is picked out by its path.
        val request = generateSequence { server.takeRequest() }.first { it.path == "/v1/voice" }.body.readUtf8()
        // Multipart parts: the audio bytes, a four-character duration of 1500 and the mode "ai".
        for (part in listOf("hello", "\"duration_ms\"\r\nContent-Length: 4\r\n\r\n1500", "\"mode\"\r\nContent-Length: 2\r\n\r\nai")) {
            assertTrue(part, request.contains(part))
        }
    }

    @Test
    fun aConfigurationErrorStartsNothing() {
        orb().performClick()
        assertEquals("Sign in to Ilo Orb first.", ShadowToast.getTextOfLatestToast())
        // With no token the tap ends at the configuration check, so no microphone service is
        // started.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun noSpeechTypesNothing() = voiceServer(reply("""{"speech_detected": false}""")).use {
        useAccessCode()
        // An empty audio file, answered by the queued no-speech reply.
        dictate("")
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No speech detected.", ShadowToast.getTextOfLatestToast())
        assertNull(typed)
    }
}
