package com.obleno.common

object CommonContext {
    /** The user agent that the SDK's requests carry: the platform's own. */
    val userAgent: String?
        get() = System.getProperty("http.agent")
}
