package com.welralor.notify

import kotlinx.serialization.json.Json

/**
 * HTTP client for the `/notify/v1` preferences surface.
 * Headers: `content-type: application/json`, `x-app-id` and a bearer token.
 *
 * On 401 the client refreshes the token once via [tokens] (`forceRefresh = true`),
 * retries the call once and returns that result.
 */
class NotifyClient(
    private val baseUrl: String,
    private val appId: String,
    private val tokens: AccessTokenProvider,
) {
    /**
     * Unknown response fields are ignored instead of failing decoding; default values are still
     * written when encoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // prefs
    suspend fun prefs(): NotifyPrefs =
        parseOrThrow<NotifyPrefs>(call("GET", "/notify/v1/prefs", null))

    suspend fun savePrefs(prefs: NotifyPrefs): NotifyPrefs {
        // Stamp updated_at if absent.
        val stamped = if (prefs.updated_at != null) prefs else prefs.copy(updated_at = nowIso())
        val body = json.encodeToString(NotifyPrefs.serializer(), stamped)
        return parseOrThrow<NotifyPrefs>(call("PUT", "/notify/v1/prefs", body))
    }

    /**
     * Only the status matters here; the response body is never parsed.
     */
    suspend fun sendTest() {
        val res = call("POST", "/notify/v1/test", null)
        throwUnlessOk(res)
    }

    // ── transport glue ─────────────────────────────────────────────────────

    private suspend fun call(method: String, path: String, body: String?): HttpResult {
        val url = baseUrl + path
        var token = tokens.accessToken(forceRefresh = false)
        var res = httpJson(method, url, headers(token), body)
        // Only one refresh and retry. A second 401 is returned as is and surfaces as a
        // NotifyException from throwUnlessOk.
        if (res.status == 401) {
            token = tokens.accessToken(forceRefresh = true)
            res = httpJson(method, url, headers(token), body)
        }
        return res
    }

    private fun headers(accessToken: String): Map<String, String> = mapOf(
        "content-type" to "application/json",
        "x-app-id" to appId,
        "authorization" to "Bearer $accessToken",
    )

    private fun throwUnlessOk(res: HttpResult) {
        if (res.status in 200..299) return
        // A body that is not an error envelope yields null here, so the code falls back to
        // http_<status>, e.g. http_503.
        val envelope = runCatching { json.decodeFromString(ErrorEnvelopeDto.serializer(), res.body) }.getOrNull()
        val code = envelope?.error?.code ?: "http_${res.status}"
        val message = envelope?.error?.message ?: "Request failed with ${res.status}"
        throw NotifyException(res.status, code, message)
    }

    private inline fun <reified T> parseOrThrow(res: HttpResult): T {
        throwUnlessOk(res)
        return json.decodeFromString<T>(res.body)
    }
}
