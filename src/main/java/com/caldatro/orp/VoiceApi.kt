/*
 * Sends voice recordings, transcripts, usage, status and account-deletion requests to an HTTP
 * backend and parses their JSON replies. Most methods read the backend address from the
 * ilo_orp_settings preferences, trimmed and without a trailing slash, and first throw the message
 * from configurationError when setup is incomplete. Blocking calls run on one shared OkHttp client
 * and sit in activeCalls while in flight, so cancel on another thread can abort them. warmUp is
 * the one asynchronous path: it enqueues a health request and records, in companion state guarded
 * by warmLock, which base was warmed and when.
 */
package com.caldatro.orp

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance tracks its own in-flight calls, but the HTTP clients and warmup state live in the
 * companion and are shared by every instance.
 */
class VoiceApi(private val context: Context) {
    init {
        // Kotlin runs this init block before the property initializers below, so it happens before
        // any request can be built.
        HostedConnection.prepare(context)
    }

    private val client = sharedClient

    /**
     * Request threads add and remove calls while cancel iterates from another thread;
     * copy-on-write iteration works on a snapshot, so a call added during cancel is not cancelled.
     */
    private val activeCalls = CopyOnWriteArraySet<Call>()

    fun cancel() {
        // A cancelled blocking execute throws IOException in its own thread, and that method's
        // finally still removes the call; warmup calls are never registered, so they are not
        // cancelled here.
        activeCalls.forEach { it.cancel() }
    }

    // Opens a pooled connection to the backend in the background so the next
    // real request can skip the handshake. Repeated calls for the same base are
    // dropped while one is in flight or shortly after a successful one.
    fun warmUp() {
        // Incomplete configuration skips warmup silently, while the other request methods throw.
        if (configurationError() != null) return
        val prefs = context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE)
        val base = prefs.getString("base_url", "").orEmpty().trim().trimEnd('/')
        val started = SystemClock.elapsedRealtime()
        synchronized(warmLock) {
            // Example: a warmup succeeds at 100000 ms, so a call at 110000 returns (10000 < 25000)
            // and one at 130000 warms again; a different base always proceeds and takes over the
            // state.
            if (base == warmedBase && (warming || (warmedAt != 0L && started - warmedAt < WARM_TTL_MS))) return
            warmedBase = base
            warming = true
        }
        // The health request carries no Authorization header.
        warmClient.newCall(Request.Builder().url("$base/health").build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The base check keeps a late callback for an older base from clearing state
                    // that a newer base now owns.
                    synchronized(warmLock) { if (warmedBase == base) { warming = false; warmedAt = 0L } }
                    Log.i("", "warmup_ok=false warmup_ms=${SystemClock.elapsedRealtime() - started}")
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read in full before the response closes, and any exception while
                    // reading counts as a failed warmup.
                    val ok = runCatching { response.use { it.body?.string(); it.isSuccessful } }.getOrDefault(false)
                    // Only a success stamps warmedAt; a failure resets it to 0, so the next warmUp
                    // retries at once.
                    synchronized(warmLock) { if (warmedBase == base) { warming = false; warmedAt = if (ok) SystemClock.elapsedRealtime() else 0L } }
                    Log.i("", "warmup_ok=$ok warmup_ms=${SystemClock.elapsedRealtime() - started}")
                }
            })
    }

    /**
     * Keeps the call registered for cancellation only while execute runs; use closes the response
     * whether block returns or throws.
     */
    private inline fun <T> withResponse(request: Request, block: (Response) -> T): T {
        val call = client.newCall(request)
        activeCalls.add(call)
        try {
            return call.execute().use(block)
        } finally {
            activeCalls.remove(call)
        }
    }

    // Checks the stored backend address and the account's credentials against
    // the service's status endpoint.
    fun checkConnection() {
        // error throws IllegalStateException with the configuration message, so no request is
        // sent.
        configurationError()?.let { error(it) }
        // Passes the bearer token rather than the raw stored token, and leaves the status check to
        // checkCredentials.
        checkCredentials(
            context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE).getString("base_url", "")!!.trim().trimEnd('/'),
            OrbAccount.bearer(context)
        )
    }

    // Fetches the account's usage and validates the metered fields before
    // returning them.
    @Throws(IOException::class, JSONException::class)
    fun usage(): JSONObject {
        configurationError()?.let { error(it) }
        val prefs = context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE)
        val base = prefs.getString("base_url", "").orEmpty().trim().trimEnd('/')
        val request = Request.Builder().url("$base/v1/usage")
            .header("Authorization", "Bearer ${OrbAccount.bearer(context)}").build()
        val call = client.newCall(request)
        activeCalls.add(call)
        try {
            return call.execute().use { response ->
                if (!response.isSuccessful) throw VoiceServiceException(response.code)
                // An empty or missing body gives "", which JSONObject rejects with JSONException.
                val body = JSONObject(response.body?.string().orEmpty())
                // For metered accounts each require throws IllegalArgumentException when a count
                // is out of range. With a limit of 600, remaining and used must be within 0..600,
                // so 601 fails. getString only checks that period_end is present. Unmetered bodies
                // are returned unchecked.
                if (body.getBoolean("metered")) {
                    require(body.getInt("voice_seconds_limit") > 0)
                    require(body.getInt("voice_seconds_remaining") in 0..body.getInt("voice_seconds_limit"))
                    require(body.getInt("voice_seconds_used") in 0..body.getInt("voice_seconds_limit"))
                    require(body.getInt("ai_commands_remaining") >= 0)
                    body.getString("period_end")
                }
                body
            }
        } finally { activeCalls.remove(call) }
    }

    // Asks the service to erase the cloud account and requires it to confirm
    // the deletion.
    fun deleteAccount() {
        // Only sessions for which publicSession is true can delete; all others get an
        // IllegalStateException with this message.
        check(OrbAccount.publicSession(context)) { "Private preview has no cloud account." }
        val base = "https://voice-service.example".trimEnd('/')
        check(validUrl(base)) { "Account service is unavailable." }
        // The DELETE carries a JSON body holding a fixed confirmation phrase.
        val body = JSONObject().put("confirmation", "DELETE MY ACCOUNT")
            .toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$base/v1/account")
            .header("Authorization", "Bearer ${OrbAccount.bearer(context)}")
            .delete(body).build()
        val call = client.newCall(request)
        activeCalls.add(call)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) error("Deletion could not be confirmed. Check your account before retrying, or contact Orb support.")
                val parsed = JSONObject(response.body?.string().orEmpty())
                // A 2xx status is not enough: the reply must contain deleted set to true. A body
                // that is not JSON throws JSONException instead of this message.
                if (!parsed.optBoolean("deleted")) error("Deletion could not be confirmed. Contact Orb support.")
            }
        } finally { activeCalls.remove(call) }
    }

    /**
     * Checks the base and token it is given, not the stored ones; an invalid address or blank
     * token throws IllegalArgumentException before any request.
     */
    fun checkCredentials(base: String, token: String) {
        require(validUrl(base) && token.isNotBlank()) { "Enter a valid service address and access code." }
        val request = Request.Builder().url("$base/v1/status")
            .header("Authorization", "Bearer $token").build()
        val call = client.newCall(request)
        activeCalls.add(call)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) error("Connection rejected (${response.code}). Check the address and access token.")
                val status = JSONObject(response.body?.string().orEmpty())
                // Only the exact string ready passes; optString yields "" for a missing field,
                // which also fails.
                if (status.optString("status") != "ready") error("Voice service is not ready.")
            }
        } finally { activeCalls.remove(call) }
    }

    /**
     * Checks run in order and the first match wins: a signed-out user with an empty URL gets the
     * sign-in message, not the URL one. A blank stored token is allowed only when publicSession is
     * true. null means requests may proceed.
     */
    fun configurationError(): String? {
        val prefs = context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE)
        // The raw value is checked because validUrl trims it itself.
        val baseUrl = prefs.getString("base_url", "").orEmpty()
        val token = prefs.getString("token", "").orEmpty()
        return when {
            OrbAccount.signedOut(context) -> "Sign in to Ilo Orb to use your voice."
            OrbAccount.recoveryPending(context) -> "Finish resetting your password in Ilo Orb first."
            !validUrl(baseUrl) -> "Set a backend URL in Ilo Orb first."
            token.isBlank() && !OrbAccount.publicSession(context) -> "Sign in to Ilo Orb first."
            else -> null
        }
    }

    /**
     * Uploads the recording as a multipart form with its duration and the lowercase mode name, and
     * returns the transcript and result text.
     */
    fun execute(file: File, durationMs: Long, mode: VoiceMode): VoiceResult {
        configurationError()?.let { error(it) }
        val prefs = context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("base_url", "")!!.trim().trimEnd('/')
        val token = OrbAccount.bearer(context)
        // The file is sent as audio/mp4 whatever its name or extension.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("audio", file.name, file.asRequestBody("audio/mp4".toMediaType()))
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("mode", mode.name.lowercase()).build()

        val request = Request.Builder()
            .url("$baseUrl/v1/voice")
            .header("Authorization", "Bearer $token")
            .post(body).build()
        val call = client.newCall(request)
        activeCalls.add(call)
        try {
        call.execute().use { response ->
            // Log the server's timing breakdown for this request, capped in length.
            response.header("Server-Timing")?.let { Log.i("", "mode=${mode.name} server_timing=${it.take(256)}") }
            // The body is read before the status check; on a failed status its content is
            // discarded.
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw VoiceServiceException(response.code)
            }
            // A success body that is not JSON becomes IllegalStateException rather than
            // JSONException.
            val json = runCatching { JSONObject(raw) }.getOrElse { error("Invalid voice response.") }
            // The service found no speech in the recording; return an empty result.
            if (json.has("speech_detected") && !json.getBoolean("speech_detected")) {
                return VoiceResult("", "", false)
            }
            val transcript = json.optString("transcript")
            val result = json.optString("result")
            // Both fields must be non-blank, so an empty transcript or result throws.
            if (transcript.isBlank() || result.isBlank()) error("The voice response was empty.")
            return VoiceResult(transcript, result)
        }
        } finally {
            activeCalls.remove(call)
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun transform(transcript: String, mode: VoiceMode): String {
        configurationError()?.let { error(it) }
        val prefs = context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("base_url", "")!!.trim().trimEnd('/')
        val token = OrbAccount.bearer(context)
        val body = JSONObject()
            .put("transcript", transcript)
            .put("mode", mode.name.lowercase())
        val request = Request.Builder()
            .url("$baseUrl/v1/transform")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val call = client.newCall(request)
        activeCalls.add(call)
        try {
            call.execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A JSON error body with a non-blank detail field becomes the message;
                    // otherwise it is generic, e.g. a 503 with a non-JSON body gives "Voice
                    // request failed (503)".
                    val detail = runCatching { JSONObject(raw).optString("detail") }.getOrDefault("")
                    error(detail.ifBlank { "Voice request failed (${response.code})" })
                }
                // A success body that is not JSON throws JSONException, which @Throws declares.
                val result = JSONObject(raw).optString("result")
                if (result.isBlank()) error("Voice service returned no text")
                return result
            }
        } finally {
            activeCalls.remove(call)
        }
    }

    /**
     * The shared client allows 8 s to connect or write, 35 s between reads and 55 s per call;
     * warmup calls stop after 6 s.
     */
    companion object {
        // Plain-HTTP addresses are accepted only for the emulator host and USB loopback.
        private val emulator = Regex("""http://10\.0\.2\.2(?::\d+)?/?""")
        private val usbLoopback = Regex("""http://127\.0\.0\.1(?::\d+)?/?""")
        // Built once and shared by all instances so requests reuse one
        // connection pool.
        private val sharedClient = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .callTimeout(55, TimeUnit.SECONDS)
            // Keep-alive pings so a dead connection fails instead of hanging.
            .pingInterval(10, TimeUnit.SECONDS)
            .eventListenerFactory { LatencyEvents() }
            .build()
        // Warmup shares the connection pool but has its own short call budget
        // and emits no latency instrumentation.
        private val warmClient = sharedClient.newBuilder()
            .callTimeout(6, TimeUnit.SECONDS)
            .eventListener(EventListener.NONE)
            .build()
        /**
         * These three fields are read and written only while holding warmLock; warmedAt uses
         * elapsedRealtime, and 0 means no valid warmup.
         */
        private var warmedBase = ""
        private var warmedAt = 0L
        private var warming = false
        /**
         * How long a successful warmup suppresses another one for the same base.
         */
        private const val WARM_TTL_MS = 25_000L
        private val warmLock = Any()

        fun validUrl(value: String): Boolean {
            val candidate = value.trim().trimEnd('/')
            // toHttpUrlOrNull returns null for malformed input and for schemes other than http or
            // https, which rejects the address.
            val url = candidate.toHttpUrlOrNull() ?: return false
            return (url.scheme == "https" &&
                url.username.isEmpty() && url.password.isEmpty()) ||
                candidate.matches(emulator) || candidate.matches(usbLoopback)
        }
    }
}
