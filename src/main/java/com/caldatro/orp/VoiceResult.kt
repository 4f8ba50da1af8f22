/*
 * Carries a transcript and result, with speech detection defaulting to true.
 */
package com.caldatro.orp

data class VoiceResult(
    val transcript: String,
    val result: String,
    val speechDetected: Boolean = true,
)
