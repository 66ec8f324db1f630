/*
 * Exercises AdRequestConnection against a LocalServer. It covers inline and wrapped VAST, the
 * wrapper-chain limits and the Error URLs they fire, bad URLs and bad answers, and cancellation.
 * Each test installs an analytics collector in AdSDK so the names and params of logged events can
 * be checked. The collector is removed afterwards and the server is closed. Results come back
 * through a callback, so each request waits on the main looper until the callback has run.
 */
package com.ad.core.adFetcher

import com.ad.core.AdSDK
import com.ad.core.LocalServer
import com.ad.core.adManager.AdManager
import com.ad.core.idleUntil
import com.obleno.common.SDKError
import com.obleno.common.SDKError.SDKErrorCode
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdRequestConnectionTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own server, which stop
     * closes.
     */
    private val server = LocalServer()
    private val analytics = mutableListOf<AnalyticsEvent>()

    @Before
    fun start() {
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        AdSDK.analytics = object : AnalyticsCollector {
            override fun log(event: AnalyticsEvent) { analytics.add(event) }
        }
    }

    @After
    fun stop() {
        AdSDK.analytics = null
        server.close()
    }

    private fun connection(url: String) = AdRequestConnection(AdRequest.Builder().withUrlString(url).build())

    /**
     * Runs the looper until the requestAds callback delivers the manager and the error; the error
     * is null on success.
     */
    private fun request(url: String, connection: AdRequestConnection = connection(url)): Pair<AdManager, Error?> {
        var result: Pair<AdManager, Error?>? = null
        connection.requestAds { adManager, error -> result = Pair(adManager, error) }
        idleUntil { result != null }
        return result!!
    }

    /**
     * Throws if the error is null or is not an SDKError.
     */
    private fun errorOf(url: String) = (request(url).second as SDKError).sdkErrorCode

    @Test
    fun `an inline VAST gives its ads, and a wrapper chain is followed with its blocked categories`() {
        server.serve("/inline.xml", VastDocuments.inline4(base = server.base), headers = mapOf(AdRequestConnection.XPAID_HEADER_KEY to "paid-1"))
        val (adManager, error) = request("${server.base}/inline.xml")
        assertNull(error)
        assertEquals(listOf("inline-1"), adManager.adDataList.map { it.id })
        // The new manager has not started any ad yet, so its index is -1.
        assertEquals(-1, adManager.currentAdIndex)
        // The XPAID header of the answer ends up on AdSDK.
        assertEquals("paid-1", AdSDK.xpaid)
        assertTrue(analytics.map { it.name }.containsAll(listOf("request-ads", "ad-manager-created")))

        // The chain is w1, then w2, then inline. Each hop fills [BLOCKEDADCATEGORIES] with the
        // categories gathered so far. So w2 is asked with IAB25, and inline is asked with
        // IAB25,IAB26,IAB7, the commas encoded as %2C.
        server.serve("/w1.xml", VastDocuments.wrapper3("${server.base}/w2.xml?bc=[BLOCKEDADCATEGORIES]", blocked = "IAB25", base = server.base, name = "w1"))
        server.serve("/w2.xml", VastDocuments.wrapper3("${server.base}/inline.xml?bc=[BLOCKEDADCATEGORIES]", blocked = "IAB26,IAB7", base = server.base, name = "w2"))
        val chained = request("${server.base}/w1.xml").first.adDataList.single()
        // Impressions come from the inline ad first, then from the wrappers, nearest to farthest.
        assertEquals(listOf("inline-1", "w2", "w1"), chained.impressions().map { it.value.substringAfter("ad=") })
        assertEquals(listOf("/w2.xml?bc=IAB25"), server.requested("/w2.xml"))
        assertEquals("/inline.xml?bc=IAB25%2CIAB26%2CIAB7", server.requested("/inline.xml?").single())
    }

    @Test
    fun `wrapper limits fire the Error URLs of their chain with the error code`() {
        (1..6).forEach { server.serve("/n$it.xml", VastDocuments.wrapper3("${server.base}/n${it + 1}.xml", base = server.base, name = "n$it")) }
        // Following stops before n7 is requested. The Error URLs of all six wrappers fire with
        // code 302, and they arrive after the callback, hence the wait.
        assertEquals(SDKErrorCode.WRAPPER_LIMIT, errorOf("${server.base}/n1.xml"))
        assertTrue(server.requested("/n7.xml").isEmpty())
        idleUntil { server.requested("/track/error").size == 6 }
        assertEquals((1..6).map { "/track/error?wrapper=n$it&code=302" }.toSet(), server.requested("/track/error").toSet())

        // This wrapper forbids further wrappers, but its tag leads to n1, which is itself a
        // wrapper. The result is WRAPPER_NOT_ALLOWED, and its Error URL gets code 300.
        server.serve("/closed.xml", VastDocuments.wrapper3("${server.base}/n1.xml", follow = false, base = server.base, name = "closed"))
        assertEquals(SDKErrorCode.WRAPPER_NOT_ALLOWED, errorOf("${server.base}/closed.xml"))
        idleUntil { server.requested("/track/error?wrapper=closed").isNotEmpty() }
        assertEquals("/track/error?wrapper=closed&code=300", server.requested("/track/error?wrapper=closed").single())

        // With the VASTAdTagURI element cut out, the wrapper has no next URL. Only notag.xml is
        // fetched, and its Error URL gets code 300.
        server.serve("/notag.xml", VastDocuments.wrapper3("", base = server.base, name = "notag").replace(Regex("<VASTAdTagURI>.*</VASTAdTagURI>"), ""))
        assertEquals(SDKErrorCode.BAD_VAST_WRAPPER_URL, errorOf("${server.base}/notag.xml"))
        idleUntil { server.requested("/track/error?wrapper=notag").isNotEmpty() }
        assertEquals(listOf("/notag.xml", "/track/error?wrapper=notag&code=300"), server.requested("/notag.xml") + server.requested("/track/error?wrapper=notag"))
    }

    @Test
    fun `bad requests and answers give their errors, and cancelAll cancels what is in flight`() {
        server.serve("/page.html", "<html><body>no ads</body></html>")
        server.serve("/empty.xml", """<VAST version="4.1"/>""")
        server.serve("/slow.xml", VastDocuments.inline2, delayMs = 2_000)
        server.serve("/hollow.xml", """<VAST version="4.1"><Ad id="hollow"/></VAST>""")
        // These hosts and the file scheme are refused with UNSUPPORTED_HOST, while the local
        // server's host is fetched.
        assertEquals(SDKErrorCode.UNSUPPORTED_HOST, errorOf("http://ads.example.org/vast.xml"))
        assertEquals(SDKErrorCode.UNSUPPORTED_HOST, errorOf("http://myadplatform.example/vast.xml"))
        assertEquals(SDKErrorCode.UNSUPPORTED_HOST, errorOf("file:/vast.xml"))
        // An Ad with neither InLine nor Wrapper gives NO_ADS, after a single fetch of the
        // document.
        assertEquals(SDKErrorCode.NO_ADS, errorOf("${server.base}/hollow.xml"))
        assertEquals(listOf("/hollow.xml"), server.requested("/hollow.xml"))
        // Text that is not a URL gives BAD_URL, HTML gives PARSING_ERROR, and a VAST with no ads
        // and no Error gives NO_ADS_OR_ERRORS_IN_VAST.
        assertEquals(SDKErrorCode.BAD_URL, errorOf("not a url"))
        assertEquals(SDKErrorCode.PARSING_ERROR, errorOf("${server.base}/page.html"))
        assertEquals(SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST, errorOf("${server.base}/empty.xml"))
        // The last no-ad-manager event carries the error code as a string param.
        assertEquals("13", analytics.last { it.name == "no-ad-manager" }.params["error"])

        // The server holds this answer for 2 s. cancelAll, called once the request has arrived,
        // finds it still in flight, and the callback gets REQUEST_CANCELED.
        val connection = connection("${server.base}/slow.xml")
        var result: Error? = null
        connection.requestAds { _, error -> result = error }
        idleUntil { server.requested("/slow.xml").isNotEmpty() }
        connection.cancelAll()
        idleUntil { result != null }
        assertEquals(SDKErrorCode.REQUEST_CANCELED, (result as SDKError).sdkErrorCode)
        assertTrue(analytics.any { it.name == "cancel-request-ads" })
    }
}
