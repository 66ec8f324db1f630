/*
 * Checks URLDataTask against a local server: how a successful answer is delivered, and which SDK
 * error code each kind of failure maps to. run() starts a task and waits until its callback has
 * stored a result, so tests can read results in line. errorOf() takes the failure of such a run,
 * casts it to SDKError and returns its code.
 */
package com.ad.core.utils.phone

import com.ad.core.AdSDK
import com.ad.core.LocalServer
import com.ad.core.idleUntil
import com.obleno.common.SDKError
import com.obleno.common.SDKError.SDKErrorCode
import network.ApiResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class URLDataTaskTest {

    private val server = LocalServer()

    @Before
    fun start() = AdSDK.initialize(RuntimeEnvironment.getApplication())

    @After
    fun stop() = server.close()

    private fun run(task: URLDataTask): ResultIO<Pair<String?, Map<String, List<String>>?>, Error> {
        var result: ResultIO<Pair<String?, Map<String, List<String>>?>, Error>? = null
        task.execute { _, r -> result = r }
        idleUntil { result != null }
        return result!!
    }

    private fun errorOf(task: URLDataTask) = (run(task).failure as SDKError).sdkErrorCode

    @Test
    fun `a 2xx answer gives its body and headers`() {
        server.serve("/vast.xml", "<VAST/>", headers = mapOf("X-Test" to "yes"))
        val success = run(URLDataTask("${server.base}/vast.xml")).success!!
        assertEquals("<VAST/>", success.first)
        // The header name may come back with its case changed, so both spellings are accepted.
        assertEquals(listOf("yes"), success.second!!["X-test"] ?: success.second!!["X-Test"])

        var api: ApiResponse? = null
        // executeForApiResponse delivers the same answer together with its status code.
        URLDataTask("${server.base}/vast.xml").executeForApiResponse { _, r -> api = r.success }
        idleUntil { api != null }
        assertEquals(200, api!!.statusCode)
        assertEquals("<VAST/>", api!!.data)
    }

    @Test
    fun `each failure gives its SDK error`() {
        server.serve("/forbidden", "no", status = 403)
        server.serve("/broken", "oops", status = 500)
        server.serve("/slow", "late", delayMs = 3_000)
        assertEquals(SDKErrorCode.RESPONSE_403_FORBIDDEN, errorOf(URLDataTask("${server.base}/forbidden")))
        // Only 403 has a code of its own; another status such as 500 maps to the generic
        // not-handled code.
        assertEquals(SDKErrorCode.RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED, errorOf(URLDataTask("${server.base}/broken")))
        assertEquals(SDKErrorCode.MALFORMED_URL, errorOf(URLDataTask("notaprotocol://x")))
        // Names under .invalid never resolve, so the host lookup fails.
        assertEquals(SDKErrorCode.UNKNOWN_HOST, errorOf(URLDataTask("http://unknown-host.invalid/vast.xml")))
        // /slow answers after 3 000 ms, longer than the timeout of 300 given here.
        assertEquals(SDKErrorCode.REQUEST_TIMEOUT, errorOf(URLDataTask("${server.base}/slow", timeout = 300)))

        var failure: Error? = null
        // The API-response variant reports the same error code as execute.
        URLDataTask("${server.base}/forbidden").executeForApiResponse { _, r -> failure = r.failure }
        idleUntil { failure != null }
        assertEquals(SDKErrorCode.RESPONSE_403_FORBIDDEN, (failure as SDKError).sdkErrorCode)
    }
}
