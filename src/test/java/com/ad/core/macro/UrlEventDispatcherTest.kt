/*
 * Tests UrlEventDispatcher firing URLs at a local server and reporting each result through a
 * callback that records success and URL. The first test fills macros from a context, from a
 * manager plus a context, or not at all. The second test checks that a failed connection is
 * retried until a server listens on that port, and that cleanup stops a pending retry.
 */
package com.ad.core.macro

import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.LocalServer
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.VastDocuments
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.adManager.AdManager
import com.ad.core.idleFor
import com.ad.core.idleUntil
import com.obleno.common.macro.VASTErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UrlEventDispatcherTest {

    private val fired = mutableListOf<Pair<Boolean, String>>()
    private val callback: (Boolean, String) -> Unit = { ok, url -> fired.add(Pair(ok, url)) }

    @Before
    fun start() {
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        // Each test starts from a reinitialized dispatcher, whose requestFailMap the second test
        // watches.
        UrlEventDispatcher.reinit()
    }

    @Test
    fun `URLs are fired with their macros filled from a context or a manager, or as given`() = LocalServer().use { server ->
        UrlEventDispatcher.fireWithMacroExpansion("${server.base}/a?e=[ERRORCODE]", MacroContext(errorCode = VASTErrorCode.WRAPPER_TIMEOUT), callback)
        // Without expansion, the encoded brackets reach the server untouched.
        UrlEventDispatcher.fireWithoutMacroExpansion("${server.base}/b?x=%5BKEPT%5D", callback)

        val vast = VastContainer.Builder().vastXMLContentString(VastDocuments.inline4()).build()!!.ads!!.single()
        // With currentAdIndex 0, the manager supplies the ad's media URL for ASSETURI and its
        // AdServingId for ADSERVINGID. Its own context gives IFA, the passed context adds ADCOUNT
        // 2, and ADTYPE comes out as audio.
        val manager = AdManager(listOf(AdDataImpl(vast.id, vast, emptyList()))).apply {
            currentAdIndex = 0
            macroContext = MacroContext(ifa = "ifa-1")
        }
        UrlEventDispatcher.fireWithMacroExpansion("${server.base}/c?asset=[ASSETURI]&sid=[ADSERVINGID]&ifa=[IFA]&type=[ADTYPE]&n=[ADCOUNT]",
            manager, MacroContext(adCount = 2), callback)
        // With a null manager only the given context is used; WRAPPER_TIMEOUT gives 301.
        UrlEventDispatcher.fireWithMacroExpansion("${server.base}/d?e=[ERRORCODE]", null, MacroContext(errorCode = VASTErrorCode.WRAPPER_TIMEOUT), callback)
        idleUntil { fired.size == 4 }
        assertTrue(fired.all { it.first })
        assertEquals(setOf("/a?e=301", "/b?x=%5BKEPT%5D", "/c?asset=http%3A%2F%2Flocalhost%2Fmedia%2Fad.mp3&sid=serving-1&ifa=ifa-1&type=audio&n=2", "/d?e=301"),
            server.requests.toSet())
    }

    @Test
    fun `a connectivity failure is retried with a growing delay until it goes through, and cleanup cancels the retries`() {
        // Takes a free port and closes it again, so the first attempt cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        UrlEventDispatcher.fireWithoutMacroExpansion("http://localhost:$port/retried", callback)
        // The failure is recorded in requestFailMap. The server then opens on that port, and the
        // retry goes through exactly once.
        idleUntil { UrlEventDispatcher.requestFailMap.isNotEmpty() }
        LocalServer(port).use { server ->
            idleUntil { fired.isNotEmpty() }
            assertEquals(listOf(Pair(true, "http://localhost:$port/retried")), fired)
            assertEquals(listOf("/retried"), server.requests)
        }

        UrlEventDispatcher.fireWithoutMacroExpansion("http://localhost:$port/dropped", callback)
        idleUntil { UrlEventDispatcher.requestFailMap.isNotEmpty() }
        // cleanup drops the pending retry. After 30 s of looper time and a second of real time,
        // nothing has reached the new server, and the callback count stays at 1.
        UrlEventDispatcher.cleanup()
        LocalServer(port).use { server ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            idleFor(1_000)
            assertTrue(server.requests.isEmpty())
        }
        assertEquals(1, fired.size)
    }
}
