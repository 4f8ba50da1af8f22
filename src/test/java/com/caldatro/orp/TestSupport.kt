/*
 * Shared test helpers: the app's two preference files, a mock HTTPS voice server with queued
 * replies, and a wait that pumps the main looper while background threads finish.
 */
package com.caldatro.orp

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import java.net.InetAddress
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

fun settings(): SharedPreferences = app.getSharedPreferences("ilo_orp_settings", 0)

fun account(): SharedPreferences = app.getSharedPreferences("orb_account", 0)

/**
 * Writing a null mode removes the key; commit writes at once, so the activity or service sees it.
 */
fun useAccessCode(mode: String? = null) = settings().edit().putString("token", "code").putString("mode", mode).commit()

/** The voice service on 127.0.0.1:443, which stubs/hosts gives the code's host names. */
fun voiceServer(vararg replies: MockResponse) = MockWebServer().apply {
    // warmUp's /health may come at any time, so it is answered apart from the queued replies.
    dispatcher = object : QueueDispatcher() {
        override fun dispatch(request: RecordedRequest) = if (request.path == "/health") MockResponse() else super.dispatch(request)
    }
    // Serves HTTPS with the default SSL context's socket factory, without proxy tunnelling.
    useHttps(SSLContext.getDefault().socketFactory, false)
    replies.forEach(::enqueue)
    start(InetAddress.getByName("127.0.0.1"), 443)
}

fun reply(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

fun awaitMain(condition: () -> Boolean) {
    // Runs queued main-thread tasks every 10 ms until the condition holds, failing with "timed
    // out" after 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
