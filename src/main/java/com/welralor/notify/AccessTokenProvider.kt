package com.welralor.notify

/**
 * Supplies the bearer access token for [NotifyClient]. The app implements it over its sign-in;
 * [forceRefresh] is true only after the server answered 401.
 */
interface AccessTokenProvider {
    suspend fun accessToken(forceRefresh: Boolean): String
}
