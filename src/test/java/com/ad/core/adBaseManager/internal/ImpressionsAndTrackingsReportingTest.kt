/*
 * Drives ImpressionsAndTrackingsReporting against a local server, with an adapter that adds its
 * own URL to each kind of report. The ad's own VAST URLs point at the same server through the base
 * passed to inline4. Both the VAST URLs and the adapter's extra URLs therefore show up in one
 * request log. That log is compared sorted because the requests are fired in the background and
 * may arrive in any order.
 */
package com.ad.core.adBaseManager.internal

import com.ad.core.AdSDK
import com.ad.core.LocalServer
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBreakManager.AdBreakManager
import com.ad.core.adFetcher.VastDocuments
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.idleFor
import com.ad.core.macro.UrlEventDispatcher
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.obleno.common.macro.VASTErrorCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ImpressionsAndTrackingsReportingTest {

    @Test
    fun `impressions, errors, progress, clicks and no-ad URLs are fired with the adapter's extra URLs`() = LocalServer().use { server ->
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        UrlEventDispatcher.reinit()
        val extra = "${server.base}/extra"
        val adapter = object : AdBaseManagerForModules.AdBaseManagerAdapter {
            override fun urlsForImpression(manager: AdBaseManagerForModules, ad: AdDataForModules) = listOf("$extra/impression")
            override fun urlsForError(vastErrorCode: VASTErrorCode, manager: AdBaseManagerForModules, ad: AdDataForModules) = listOf("$extra/error?c=[ERRORCODE]")
            override fun urlsForTracking(eventType: Tracking.EventType, manager: AdBaseManagerForModules, ad: AdDataForModules) = listOf("$extra/${eventType.toStringValue()}")
            override fun urlsForVideoClickTracking(manager: AdBaseManagerForModules, ad: AdDataForModules) = listOf("$extra/video-click")
            override fun urlsForCompanionClickTracking(manager: AdBaseManagerForModules, ad: AdDataForModules) = listOf("$extra/companion-click")
            override fun urlsForNoAd(manager: AdBaseManagerForModules, noAdUrl: String) = listOf("$extra/no-ad?c=[ERRORCODE]")
        }
        // The manager holds the adapter only through a WeakReference, so the local val is what
        // keeps the adapter reachable while the test runs.
        val manager = AdBreakManager().apply { adBaseManagerAdapter = WeakReference(adapter) }
        val vast = VastContainer.Builder().vastXMLContentString(VastDocuments.inline4(base = server.base)).build()!!.ads!!.single()
        val ad = AdDataImpl(vast.id, vast, emptyList())
        val reporting = ImpressionsAndTrackingsReporting()

        // The second impression report fires nothing new: the expected log has exactly one VAST
        // impression and one extra impression.
        reporting.reportImpressions(manager, ad, true)
        reporting.reportImpressions(manager, ad, true)
        // Code 405 fills [ERRORCODE] in both the VAST Error URL and the adapter's URL. The
        // following call, with a null code and false, only reaches the adapter's URL, filled with
        // 400.
        reporting.reportErrors(manager, ad, VASTErrorCode.MEDIA_FILE_DISPLAY_ERROR, true)
        reporting.reportErrors(manager, ad, null, false)
        // With a 30 s duration, 0.5 is 15 s, which reaches both the 15 s offset and the 25%
        // offset. Each VAST progress URL fires only once, while the adapter's progress URL fires
        // on all three calls.
        reporting.reportTrackings(manager, ad, 30.0, AdEvent.Type.Position.Progress(0.5), true)
        reporting.reportTrackings(manager, ad, 30.0, AdEvent.Type.Position.Progress(0.25), true)
        reporting.reportTrackings(manager, ad, 30.0, AdEvent.Type.Position.Progress(0.9), true)
        // A pause reaches only the adapter's pause URL, as the VAST document has no pause
        // tracking.
        reporting.reportTrackings(manager, ad, 30.0, AdEvent.Type.State.DidPausePlaying, true)
        reporting.reportVideoClickUrls(manager, ad)
        reporting.reportCompanionClickUrls(manager, ad)
        // The given no-ad URL is fired. This report and the empty-ad report each send the
        // adapter's no-ad URL with code 303.
        reporting.reportNoAdUrls(manager, "${server.base}/no-ad-url", true)
        reporting.reportEmptyAdUrl(manager)
        // Requests go out in the background, so the looper is run for a second of real time to let
        // them reach the server.
        idleFor(1_000)

        assertEquals(listOf(
            "/extra/companion-click", "/extra/error?c=400", "/extra/error?c=405", "/extra/impression",
            "/extra/no-ad?c=303", "/extra/no-ad?c=303", "/extra/pause", "/extra/progress", "/extra/progress", "/extra/progress", "/extra/video-click",
            "/no-ad-url", "/track/error?code=405", "/track/impression?ad=inline-1", "/track/progress-percent?ad=inline-1", "/track/progress-time?ad=inline-1"
        ), server.requests.sorted())
    }
}
