package com.caldatro.orp

import android.content.Context
import android.content.SharedPreferences

internal object HostedConnection {
    private const val HOSTED_BACKEND_URL = "https://hosted-backend.example"

    // Local emulator/loopback addresses left over from development builds.
    private val oldTestAddress = Regex(
        """http://(?:127\.0\.0\.1|10\.0\.2\.2)(?::\d+)?/?"""
    )

    // Points an unset or leftover test base URL at the hosted backend.
    fun prepare(context: Context) {
        // Skips the rewrite unless the hosted URL, trimmed and without trailing slashes, uses
        // https, so a plain-http build constant never replaces a stored value.
        if (!HOSTED_BACKEND_URL.trim().trimEnd('/').startsWith("https://")) return
        val preferences = context.getSharedPreferences("ilo_orp_settings", Context.MODE_PRIVATE)
        val configured = preferences.getString("base_url", "").orEmpty().trim()
        if (configured.isBlank() || configured.matches(oldTestAddress)) {
            preferences.edit().putString("base_url", HOSTED_BACKEND_URL.trim().trimEnd('/')).apply()
        }
    }
}
