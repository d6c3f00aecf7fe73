package com.welralor.notify

import kotlinx.serialization.json.Json

/**
 * Notify client for the authenticated prefs surface. Sends `x-app-id` on every request; on
 * a 401 it refreshes the token through [tokens] and retries exactly once, so a stale access
 * token heals without user action.
 *
 * @param baseUrl server root, without a trailing slash.
 * @param appId this app's id, sent as `x-app-id` on every request.
 * @param tokens supplies a bearer access token.
 */
class NotifyClient(
    private val baseUrl: String,
    private val appId: String,
    private val tokens: AccessTokenProvider,
) {
    /**
     * encodeDefaults keeps defaulted fields in the PUT body, so the whole resource is always sent.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The signed-in user's stored preferences. */
    suspend fun prefs(): NotifyPrefs = parseOrThrow(call("GET", "/notify/v1/prefs", null))

    /** Upsert the whole prefs resource. `updated_at` defaults to now when absent. */
    suspend fun savePrefs(prefs: NotifyPrefs): NotifyPrefs {
        // A given updated_at is sent as is; only null is replaced.
        val body = if (prefs.updated_at != null) prefs else prefs.copy(updated_at = nowIso())
        return parseOrThrow(call("PUT", "/notify/v1/prefs", json.encodeToString(NotifyPrefs.serializer(), body)))
    }

    /** Ask the server to send a test push to the signed-in user. */
    suspend fun sendTest() {
        throwUnlessOk(call("POST", "/notify/v1/test", null))
    }

    /** Calls `path`; on a 401 it refreshes the token and retries exactly once. */
    private suspend fun call(method: String, path: String, body: String?): HttpResult {
        val first = httpJson(method, "$baseUrl$path", headers(tokens.accessToken(false)), body)
        // A second 401 is returned, not retried, so one call makes at most two requests.
        if (first.status != 401) return first
        return httpJson(method, "$baseUrl$path", headers(tokens.accessToken(true)), body)
    }

    private fun headers(accessToken: String): Map<String, String> = mapOf(
        "content-type" to "application/json",
        "x-app-id" to appId,
        "authorization" to "Bearer $accessToken",
    )

    private fun throwUnlessOk(res: HttpResult) {
        if (res.status in 200..299) return
        // A missing or non-envelope error body falls back, e.g. status 503 gives code http_503 and
        // "Request failed with 503".
        val envelope = runCatching { json.decodeFromString<ErrorEnvelopeDto>(res.body) }.getOrNull()
        throw NotifyException(
            status = res.status,
            code = envelope?.error?.code ?: "http_${res.status}",
            message = envelope?.error?.message ?: "Request failed with ${res.status}",
        )
    }

    private inline fun <reified T> parseOrThrow(res: HttpResult): T {
        throwUnlessOk(res)
        // A bad 2xx body throws a serialization error, not NotifyException.
        return json.decodeFromString<T>(res.body)
    }
}
