package com.welralor.notify

import kotlinx.serialization.Serializable

/** The server's error body, `{"error":{"code":"…","message":"…"}}`; any part may be absent. */
@Serializable
class ErrorEnvelopeDto(val error: ErrorDto? = null) {
    @Serializable
    class ErrorDto(val code: String? = null, val message: String? = null)
}
