/*
 * Robolectric tests of VoiceApi and HostedConnection against a mock HTTPS server. They cover
 * configuration messages, address rules, the handling of voice, usage and deletion replies,
 * repeated warm-ups and cancellation.
 */
package com.caldatro.orp

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceApiTest {
    @Test
    fun configurationErrorNamesWhatIsMissing() {
        val api = VoiceApi(app)
        // With no session and no access code, the sign-in message comes first.
        assertEquals("Sign in to Ilo Orb first.", api.configurationError())
        account().edit().putString("access_token", "session").commit()
        assertNull(api.configurationError())
        // A plain-http address is refused even with a session.
        settings().edit().putString("base_url", "http://example.com").commit()
        assertEquals("Set a backend URL in Ilo Orb first.", api.configurationError())
        // A pending recovery outranks the address error, and signed_out outranks that.
        account().edit().putBoolean("recovery_pending", true).commit()
        assertEquals("Finish resetting your password in Ilo Orb first.", api.configurationError())
        account().edit().putBoolean("signed_out", true).commit()
        assertEquals("Sign in to Ilo Orb to use your voice.", api.configurationError())
    }

    @Test
    fun prepareReplacesOnlyBlankOrLeftoverLoopbackAddresses() {
        // A blank address and a loopback one with a port are both replaced by the hosted default.
        for (stored in listOf("", "http://127.0.0.1:8000/")) {
            settings().edit().putString("base_url", stored).commit()
            HostedConnection.prepare(app)
            assertEquals("https://hosted-backend.example", settings().getString("base_url", null))
        }
        settings().edit().putString("base_url", "https://own.example/").commit()
        HostedConnection.prepare(app)
        // A user's own https address is kept exactly, trailing slash included.
        assertEquals("https://own.example/", settings().getString("base_url", null))
    }

    @Test
    fun validUrlTakesHttpsAndTheTwoPlainHttpHosts() {
        // Plain http passes only for the two hosts listed; user info in the URL and an empty
        // string fail.
        for (url in listOf("https://own.example/", "http://127.0.0.1:8000", "http://10.0.2.2/")) assertTrue(url, VoiceApi.validUrl(url))
        for (url in listOf("http://own.example", "https://user:pw@own.example", "")) assertFalse(url, VoiceApi.validUrl(url))
    }

    @Test
    fun executeTellsRejectionsAndEmptyResultsApart() = voiceServer(reply("{}", 402), reply("""{"transcript": "hi", "result": ""}""")).use { server ->
        settings().edit().putString("base_url", "https://hosted-backend.example/").putString("token", "code").commit()
        val api = VoiceApi(app)
        val audio = File(app.cacheDir, "a.m4a").apply { writeText("words") }
        // A 402 reply surfaces as VoiceServiceException carrying that status code.
        assertEquals(402, assertThrows(VoiceServiceException::class.java) { api.execute(audio, 900, VoiceMode.NATURAL) }.statusCode)
        // The rejected request was still sent to the voice path.
        assertEquals("/v1/voice", server.takeRequest().path)
        // A reply with an empty result is an IllegalStateException, not a success.
        assertEquals("The voice response was empty.", assertThrows(IllegalStateException::class.java) { api.execute(audio, 900, VoiceMode.NATURAL) }.message)
    }

    @Test
    fun usageChecksTheMeteredFields() = voiceServer(
        reply("""{"metered": true, "voice_seconds_limit": 600, "voice_seconds_used": 0, "voice_seconds_remaining": 700,
            "ai_commands_remaining": 1, "period_end": "2027-01-01"}"""),
        reply("""{"metered": false}"""),
    ).use {
        useAccessCode()
        val api = VoiceApi(app)
        // The metered reply claims 700 seconds remaining of a 600 limit, and usage throws
        // IllegalArgumentException for it.
        assertThrows(IllegalArgumentException::class.java) { api.usage() }
        // An unmetered reply needs no other fields.
        assertFalse(api.usage().getBoolean("metered"))
    }

    @Test
    fun deleteAccountNeedsTheServicesConfirmation() = voiceServer(reply("""{"deleted": false}""")).use {
        account().edit().putString("access_token", "session").commit()
        // A reply of deleted false becomes an IllegalStateException with this message.
        assertEquals("Deletion could not be confirmed. Contact Orb support.",
            assertThrows(IllegalStateException::class.java) { VoiceApi(app).deleteAccount() }.message)
    }

    @Test
    fun warmUpSendsOneHealthCheckForRepeatedCalls() = voiceServer().use { server ->
        // An address of its own, so that no other test's warm-up counts for it.
        settings().edit().putString("base_url", "https://hosted-backend.example:443").putString("token", "code").commit()
        val api = VoiceApi(app)
        repeat(3) { api.warmUp() }
        // Three calls in a row produce one /health request within five seconds.
        assertEquals("/health", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        api.warmUp()
        // A fourth call after that sends nothing within a second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun cancelEndsACallInFlight() = voiceServer(reply("{}").setSocketPolicy(SocketPolicy.NO_RESPONSE)).use { server ->
        useAccessCode()
        val api = VoiceApi(app)
        var failure: Throwable? = null
        val call = Thread { failure = runCatching { api.transform("words", VoiceMode.AI) }.exceptionOrNull() }.apply { start() }
        // Waits until the request reaches the server, which never answers, so cancel hits a call
        // in flight.
        server.takeRequest()
        api.cancel()
        call.join(5_000)
        // The cancelled call fails with an IOException.
        assertTrue(failure is IOException)
    }
}
