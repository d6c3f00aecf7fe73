package com.welralor.notify

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.NotifyServerStub

/** Job 4: the user's prefs and a test push on the server, through the stand-in in stubs/. */
class NotifyClientTest {
    private val server = NotifyServerStub(mapOf("good" to "ann"))

    /** The app's token source: [first] until a refresh is forced, then [refreshed]. */
    private class Tokens(val first: String, val refreshed: String = first) : AccessTokenProvider {
        // One entry per accessToken call, in call order: false for the first request, true for the
        // forced refresh after a 401.
        val asks = mutableListOf<Boolean>()
        override suspend fun accessToken(forceRefresh: Boolean): String {
            asks += forceRefresh
            return if (forceRefresh) refreshed else first
        }
    }

    /**
     * Casts whatever the block threw to NotifyException, so a block that throws nothing, or throws
     * another type, fails the test at the cast.
     */
    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() as NotifyException }

    @After
    fun stop() = server.close()

    @Test
    fun prefsAreReadSavedAndStamped() = runBlocking {
        val client = NotifyClient(server.baseUrl, "app-1", Tokens("good"))
        // With nothing stored, the server answers "{}", which decodes to NotifyPrefs with all its
        // defaults.
        assertEquals(NotifyPrefs(), client.prefs())
        val saved = client.savePrefs(NotifyPrefs(muted_categories = listOf("news")))
        // The input had no updated_at, so savePrefs stamped it with nowIso, and the server echoed
        // the stamped body back.
        assertTrue(saved.updated_at!!.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        assertEquals(saved, client.prefs())
        val dated = NotifyPrefs(updated_at = "2020-01-01T00:00:00.000Z")
        // A given updated_at is kept rather than restamped, so the echoed body equals the input.
        assertEquals(dated, client.savePrefs(dated))
    }

    @Test
    fun sendTestRecordsOneTestPush() = runBlocking {
        NotifyClient(server.baseUrl, "app-1", Tokens("good")).sendTest()
        // The server counts test pushes per (x-app-id, user) pair, here ("app-1", "ann").
        assertEquals(1, server.testPushes("app-1", "ann"))
    }

    @Test
    fun refusedTokenIsRefreshedExactlyOnce() = runBlocking {
        val healed = Tokens("stale", refreshed = "good")
        // "stale" gets a 401, the forced refresh returns "good", and the second request succeeds.
        NotifyClient(server.baseUrl, "app-1", healed).sendTest()
        assertEquals(listOf(false, true), healed.asks)

        val refused = Tokens("stale", refreshed = "also-stale")
        // Both tokens are refused, so the second 401 is returned unretried and its error envelope
        // becomes the exception.
        val error = failure { NotifyClient(server.baseUrl, "app-1", refused).prefs() }
        assertEquals(listOf(false, true), refused.asks)
        assertEquals(401, error.status)
        assertEquals("unauthorized", error.code)
        assertEquals("Missing or unknown bearer token", error.message)
    }

    @Test
    fun errorBodyThatIsNoEnvelopeFallsBackToTheStatus() {
        // The extra path segment matches neither served context, so the JDK server answers 404
        // with a body that does not decode as the error envelope.
        val error = failure { NotifyClient(server.baseUrl + "/elsewhere", "app-1", Tokens("good")).sendTest() }
        assertEquals("http_404", error.code)
        assertEquals("Request failed with 404", error.message)
    }
}
