/*
 * Checks replaceMacros, which fills the bracketed macros of a URL from a MacroContext, URL-encodes
 * each value, and leaves the URL as it is when the context is null.
 */
package com.ad.core.macro

import com.ad.core.macro.internal.replaceMacros
import com.obleno.common.macro.VASTErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MacroContextTest {

    @Test
    fun `each macro that the context holds is filled, URL-encoded`() {
        // The playhead 3723.5 s is 1 h 2 min 3.5 s, giving 01:02:03.500. true gives 1, lists are
        // joined with commas, spaces become +, and WRAPPER_LIMIT_REACHED gives 302.
        val context = MacroContext(
            errorCode = VASTErrorCode.WRAPPER_LIMIT_REACHED, contentPlaybackTime = 3723.5, adCount = 2, rnd = "12345678",
            adType = "audio", ifa = "id 1", limitAdTracking = true, userAgent = "Agent/1.0 (Linux)",
            blockedAdCategories = listOf("IAB25", "IAB26"), serverSide = ServerSide.SERVER_ON_BEHALF_OF_A_CLIENT,
            allowedPlayerCapabilities = listOf("skip", "mute"), assetUri = "http://localhost/a.mp3", appBundle = "fr.app"
        )
        val url = "http://localhost/t?e=[ERRORCODE]&ph=[CONTENTPLAYHEAD]&n=[ADCOUNT]&cb=[CACHEBUSTING]&type=[ADTYPE]&ifa=[IFA]" +
            "&lmt=[LIMITADTRACKING]&ua=[DEVICEUA]&bc=[BLOCKEDADCATEGORIES]&ss=[SERVERSIDE]&pc=[PLAYERCAPABILITIES]" +
            "&asset=[ASSETURI]&app=[APPBUNDLE]&aph=[ADPLAYHEAD]&x=[UNKNOWN]&ts=[TIMESTAMP]"
        val filled = url.replaceMacros(context)
        // Macros the context has no value for, such as ADPLAYHEAD, and unknown macros stay as
        // written.
        assertEquals("http://localhost/t?e=302&ph=01%3A02%3A03.500&n=2&cb=12345678&type=audio&ifa=id+1&lmt=1" +
            "&ua=Agent%2F1.0+%28Linux%29&bc=IAB25%2CIAB26&ss=1&pc=skip%2Cmute&asset=http%3A%2F%2Flocalhost%2Fa.mp3&app=fr.app" +
            "&aph=[ADPLAYHEAD]&x=[UNKNOWN]&ts=", filled.substringBefore("&ts=") + "&ts=")
        // TIMESTAMP is the current time in ISO form with its colons encoded, so only its shape is
        // checked.
        assertTrue(filled.substringAfter("&ts=").matches(Regex("""\d{4}-\d\d-\d\dT\d\d%3A\d\d%3A\d\d\.\d{3}Z""")))
        assertEquals(url, url.replaceMacros(null))
    }
}
