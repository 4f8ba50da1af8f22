/*
 * IOException exposing the rejection status code, which is also embedded in its message.
 */
package com.caldatro.orp

import java.io.IOException

class VoiceServiceException(
    val statusCode: Int,
) : IOException("Voice service rejected the request ($statusCode).")
