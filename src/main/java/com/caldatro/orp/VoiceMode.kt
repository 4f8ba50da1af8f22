/*
 * Restores a saved mode name; null or unknown names fall back to NATURAL.
 */
package com.caldatro.orp

enum class VoiceMode(val title: String) {
    NATURAL("Natural"),
    AI("AI");

    companion object {
        fun saved(value: String?): VoiceMode = if (value == AI.name) AI else NATURAL
    }
}
