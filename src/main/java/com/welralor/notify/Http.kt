package com.welralor.notify

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A response: its status and its body, empty when there is none. */
data class HttpResult(val status: Int, val body: String)

/** Sends one request and returns the response for every status, 4xx and 5xx included. */
suspend fun httpJson(method: String, url: String, headers: Map<String, String>, body: String?): HttpResult =
    withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // Error statuses carry their body on the error stream; either may be null.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            HttpResult(status, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            conn.disconnect()
        }
    }

private val ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Now in UTC in one fixed width, e.g. 2026-12-17T09:05:00.000Z, so that timestamps order as strings. */
fun nowIso(): String = ISO_UTC.format(Instant.now())
