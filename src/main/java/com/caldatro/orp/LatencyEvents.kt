/*
 * Times OkHttp calls on the elapsed-realtime clock: callStart stamps the start, responseHeadersEnd
 * keeps the time to the headers, and callEnd or callFailed logs the method, path, outcome and both
 * durations in milliseconds.
 */
package com.caldatro.orp

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

/** Logs a call's time to the response headers and in total. */
internal class LatencyEvents : EventListener() {
    private var started = 0L
    /**
     * Stays -1 until responseHeadersEnd first runs, so -1 in a log line means no headers came
     * first.
     */
    private var headersMs = -1L

    override fun callStart(call: Call) {
        started = SystemClock.elapsedRealtime()
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        headersMs = SystemClock.elapsedRealtime() - started
    }

    override fun callEnd(call: Call) = log(call, true)

    override fun callFailed(call: Call, ioe: IOException) = log(call, false)

    private fun log(call: Call, ok: Boolean) {
        val request = call.request()
        Log.i("", "${request.method} ${request.url.encodedPath} ok=$ok headers_ms=$headersMs total_ms=${SystemClock.elapsedRealtime() - started}")
    }
}
