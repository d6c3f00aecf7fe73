package com.welralor.notify

/** Error from the notify API, built from a `{error:{code,message}}` envelope or the HTTP status. */
class NotifyException(val status: Int, val code: String, override val message: String) : Exception(message)
