/*
 * Stand-in for the notify server, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1. It serves GET and PUT /notify/v1/prefs and
 * POST /notify/v1/test for the bearer tokens it is created with, keeping prefs per x-app-id and
 * user as it receives them. Compiled with the tests and started in-process by them.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** @param users the bearer tokens it accepts, each for a user; @param port 0 for any free port. */
class NotifyServerStub(private val users: Map<String, String>, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val prefs = ConcurrentHashMap<Pair<String, String>, String>()
    private val testPushes = ConcurrentHashMap<Pair<String, String>, Int>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/notify/v1/prefs") { exchange ->
            answer(exchange) { key ->
                when (exchange.requestMethod) {
                    "GET" -> 200 to (prefs[key] ?: "{}")
                    "PUT" -> {
                        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                        if (runCatching { Json.parseToJsonElement(body) }.getOrNull() is JsonObject) {
                            prefs[key] = body
                            200 to body
                        } else {
                            error(400, "invalid_body", "The prefs must be a JSON object")
                        }
                    }
                    else -> error(405, "method_not_allowed", "${exchange.requestMethod} is not served here")
                }
            }
        }
        server.createContext("/notify/v1/test") { exchange ->
            answer(exchange) { key ->
                if (exchange.requestMethod != "POST") {
                    error(405, "method_not_allowed", "${exchange.requestMethod} is not served here")
                } else {
                    testPushes.merge(key, 1, Int::plus)
                    202 to "{}"
                }
            }
        }
        server.start()
    }

    /** How many test pushes [user] of [appId] asked for. */
    fun testPushes(appId: String, user: String): Int = testPushes[appId to user] ?: 0

    override fun close() = server.stop(0)

    /** Authenticates the request, then answers with what [route] gives for its (app id, user). */
    private fun answer(exchange: HttpExchange, route: (Pair<String, String>) -> Pair<Int, String>) = exchange.use {
        val token = exchange.requestHeaders.getFirst("authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val user = token?.let { users[it] }
        val appId = exchange.requestHeaders.getFirst("x-app-id").orEmpty()
        val (status, body) = if (user == null) error(401, "unauthorized", "Missing or unknown bearer token") else route(appId to user)
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("content-type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(status: Int, code: String, message: String): Pair<Int, String> =
        status to buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) }.toString()
}
