/*
 * Drives an AdStreamManager subclass against local HTTP and ICY servers under Robolectric. It
 * checks what the manager tells its listener, what it sends to the analytics collector and which
 * tracking URLs it calls. Each listener callback is written into calls as a short string, and each
 * analytics event name goes into analytics, so tests compare plain string lists. start() must run
 * first: it initializes AdSDK, installs the collector and builds a fresh stream with the listener
 * attached, and stop() removes the collector and closes the server. Tests wait with idleUntil for
 * asynchronous results and cover live playback, VAST-driven breaks with one or two ads, and breaks
 * without an ad URL.
 */
package com.ad.core.streaming

import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import com.ad.core.AdSDK
import com.ad.core.LocalServer
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.VastDocuments
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.icyServer
import com.ad.core.icyStream
import com.ad.core.idleUntil
import com.ad.core.silentMp3
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AdStreamManagerTest {

    /** An integrator's stream manager: it keeps the metadata that the stream carries. */
    class RadioStream : AdStreamManager(null) {
        /**
         * Holds one entry per onMetadataFromPlayer call, each with that call's whole list, so a
         * test can see both how often metadata arrived and how it was grouped.
         */
        val metadata = mutableListOf<List<AdPlayer.MetadataItem>>()
        override fun onMetadataFromPlayer(metadataList: List<AdPlayer.MetadataItem>, timeStamp: Long) {
            metadata.add(metadataList)
        }
    }

    /**
     * Serves fixed answers by path and can be asked which paths were requested; tests use that to
     * see which tracking URLs fired.
     */
    private val server = LocalServer()
    private val calls = mutableListOf<String>()
    private val analytics = mutableListOf<String>()
    /**
     * Turns each callback into a string. willStart keeps only the URL's last path segment, so a
     * test can expect "willStart live.mp3" whatever the host and port.
     */
    private val listener = object : AdStreamManager.Listener {
        override fun adBreakStarted(stream: AdStreamManager, adManager: AdBaseManager) { calls.add("adBreakStarted") }
        override fun adBreakEnded(stream: AdStreamManager, adManager: AdBaseManager) { calls.add("adBreakEnded") }
        override fun willStartPlayingUrl(stream: AdStreamManager, url: Uri) { calls.add("willStart ${url.lastPathSegment}") }
        override fun didPausePlayingUrl(stream: AdStreamManager, url: Uri) { calls.add("didPause") }
        override fun didResumePlayingUrl(stream: AdStreamManager, url: Uri) { calls.add("didResume") }
        override fun didFinishPlayingUrl(stream: AdStreamManager, url: Uri) { calls.add("didFinish") }
        override fun onError(stream: AdStreamManager, error: Error) { calls.add("onError") }
        // DVR metadata is ignored, so it never appears in calls.
        override fun onDvrMetadataReceived(stream: AdStreamManager, dvrBuffer: DvrBufferInfo) {}
        override fun onMetadataChanged(stream: AdStreamManager, metadataItem: AdPlayer.MetadataItem) { calls.add("metadata ${metadataItem.value}") }
    }
    private lateinit var stream: RadioStream

    @Before
    fun start() {
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        // The collector keeps only event names. stop() sets it back to null so that a later test
        // does not write into this instance's list.
        AdSDK.analytics = object : AnalyticsCollector {
            override fun log(event: AnalyticsEvent) { analytics.add(event.name) }
        }
        // A new stream is built for each test, with the listener attached before any call, so even
        // the first callback of play() is recorded.
        stream = RadioStream().also { it.addListener(listener) }
    }

    @After
    fun stop() {
        AdSDK.analytics = null
        server.close()
    }

    @Test
    fun `a stream plays and tells its listeners, with its split metadata joined`() {
        // Two metadata chunks travel in the ICY stream. The assertions below expect them joined
        // into one title item, with the quotes removed and the second chunk's key prefix dropped.
        val icy = icyServer(icyStream(silentMp3(1.0), 4000, listOf("adwData='first", "adwData='second,'")), 4000)
        stream.play("http://127.0.0.1:${icy.localPort}/live.mp3")
        // willStart is asserted right after play() with no wait, and it must be the first entry.
        assertEquals("willStart live.mp3", calls.first())
        idleUntil { stream.getPlayer().status() == AdPlayer.Status.PLAYING }
        stream.pause()
        idleUntil { "didPause" in calls }
        stream.resume()
        // After resume the one-second stream plays to its end, and that is what brings didFinish.
        idleUntil { "didFinish" in calls }
        // The joined text must reach listeners through onMetadataChanged, and the subclass must
        // get it once through onMetadataFromPlayer, as a single item.
        assertTrue(calls.toString(), calls.containsAll(listOf("didResume", "metadata adwData=firstsecond,")))
        assertEquals(listOf(listOf(AdPlayer.MetadataItem("title", "adwData=firstsecond,"))), stream.metadata)

        // A 404 for the stream URL must reach the listener as onError.
        server.serve("/missing.mp3", "", status = 404)
        stream.play("${server.loopback}/missing.mp3")
        idleUntil { "onError" in calls }
    }

    @Test
    fun `a stream that stalls and goes on tells of no resume`() {
        // an MP3 decoder, as a device has, so that playing waits for the stream's data
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build()).build())
        // Each decode call fills its output buffer with 4608 zero bytes.
        ShadowMediaCodec.addDecoder("mp3", ShadowMediaCodec.CodecConfig(1024, 4608) { _, out -> out.put(ByteArray(4608)) })
        val resume = CountDownLatch(1)
        // The test releases the latch only after it has seen the player BUFFERING, so the test
        // controls when the stall ends.
        val icy = icyServer(icyStream(silentMp3(4.0), 4000, emptyList()), 4000, heldFrom = 48000, resume = resume)
        stream.play("http://127.0.0.1:${icy.localPort}/live.mp3")
        idleUntil { stream.getPlayer().status() == AdPlayer.Status.PLAYING }
        // Playback must drop from PLAYING to BUFFERING while the latch is still held.
        idleUntil { stream.getPlayer().status() == AdPlayer.Status.BUFFERING }
        resume.countDown()
        idleUntil { "didFinish" in calls }
        // This exact list shows that the stall and its end produced neither didPause nor
        // didResume, only the start and the finish.
        assertEquals(listOf("willStart live.mp3", "didFinish"), calls)
    }

    @Test
    fun `an ad break from a VAST URL reports its ad as it plays and ends when its time is out`() {
        // The ad lasts 2 s inside a 3 s break.
        server.serve("/vast.xml", VastDocuments.inline4(base = server.base, duration = "00:00:02.000"))
        stream.adBreakDetected("${server.base}/vast.xml", "break-1", 3.0, SystemClock.uptimeMillis())
        // adBreakStarted is reported synchronously and is the only callback so far.
        assertEquals(listOf("adBreakStarted"), calls)
        idleUntil { "adBreakEnded" in calls }
        // Tracking requests are awaited separately from the listener's adBreakEnded.
        idleUntil { server.requested("/track/complete").isNotEmpty() }
        // Each of these events must have been requested exactly once, and the time-based progress
        // event must not have been requested at all.
        listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "progress-percent").forEach {
            assertEquals(it, 1, server.requested("/track/$it?").size)
        }
        assertTrue(server.requested("/track/progress-time").isEmpty())
        // The analytics must cover both ends of the break as well as the impression and tracking
        // fires.
        assertTrue(analytics.toString(), analytics.containsAll(listOf("ad-stream-manager-ad-break-started",
            "fire-impression", "fire-tracking", "ad-stream-manager-ad-break-ended")))
    }

    @Test
    fun `the ads of one VAST answer play one after another, each reported at its own times`() {
        val ad = { id: String, duration: String -> VastDocuments.inline4(id = id, base = server.base, duration = duration) }
        // Splices two documents into one VAST answer: the first up to its closing tag, then the
        // second after its opening tag. This gives ads of 2 s and 1 s in a single 4 s break.
        server.serve("/vast.xml", ad("first", "00:00:02.000").substringBefore("</VAST>") + ad("second", "00:00:01.000").substringAfter("<VAST version=\"4.1\">"))
        val start = SystemClock.uptimeMillis()
        stream.adBreakDetected("${server.base}/vast.xml", "break-2", 4.0, start)
        idleUntil { server.requested("/track/impression?ad=second").isNotEmpty() }
        // The second ad's impression can only come after the first ad's 2 s have run.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000)
        assertEquals(listOf("first", "second"), stream.getAdBreakManager()!!.adDataList.map { it.id })
        // While the second ad plays, the manager's index points at it: 1 in a list of two.
        assertEquals(1, stream.getAdBreakManager()!!.currentAdIndex)
        idleUntil { server.requested("/track/complete?ad=second").isNotEmpty() }
        val fired = server.requested("/track/").map { it.removePrefix("/track/") }
        // Expected order: the first ad's impression and three quartiles, then the same for the
        // second ad, then the second ad's complete. Other events are filtered out before the
        // comparison.
        val order = listOf("first", "second").flatMap { id ->
            listOf("impression", "firstQuartile", "midpoint", "thirdQuartile").map { "$it?ad=$id" } } + "complete?ad=second"
        assertEquals(order, fired.filter { it in order })
        // indexOf gives -1 for a missing entry, which lies outside the range. So this also
        // requires that the first ad's complete was sent, between its thirdQuartile and the second
        // ad's firstQuartile.
        assertTrue(fired.toString(), fired.indexOf("complete?ad=first") in fired.indexOf("thirdQuartile?ad=first")..fired.indexOf("firstQuartile?ad=second"))
    }

    @Test
    fun `a break without an ad URL takes its placeholder ad, and stop or an extended ad's end closes it`() {
        // With no URL the break gets one placeholder ad. Stopping the stream must end the break,
        // so exactly the start and the end are reported.
        stream.adBreakDetected(null, "spot-0", 30.0, SystemClock.uptimeMillis())
        stream.stop()
        assertEquals(listOf("adBreakStarted", "adBreakEnded"), calls)
        calls.clear()

        stream.adBreakDetected(null, "spot-1", 30.0, SystemClock.uptimeMillis())
        val adBreak = stream.getAdBreakManager()!!
        // The placeholder takes the break's id as its own.
        val ad = adBreak.adDataList.single()
        assertEquals("spot-1", ad.id)
        // Detecting a companion and then marking it on the ad puts the HTML into the placeholder's
        // creative and sets hasCompanion.
        stream.companionDetected("spot-1", "<b>companion</b>")
        stream.markCompanionOnAd("spot-1")
        assertEquals("<b>companion</b>", ad.inlineAd!!.inLine!!.creatives.single().companionAds!!.companionList.single().htmlResource)
        assertTrue(ad.hasCompanion)

        // Half a second of silent MP3 for the extended ad, so that its end, and with it the
        // break's end, comes soon.
        server.answers["/ad.mp3"] = LocalServer.Answer(200, silentMp3(0.5), mapOf("Content-Type" to "audio/mpeg"))
        val vast = VastContainer.Builder().vastXMLContentString(VastDocuments.inline4(base = server.base, media = "${server.loopback}/ad.mp3")).build()!!
        // Playing a media file during the break appends it to the break's ad list and counts as an
        // extended ad. Its end closes the break.
        assertTrue(stream.playMediaFile(AdDataImpl("extended", vast.ads!!.single(), emptyList())))
        assertTrue(stream.isPlayingExtendedAd())
        assertEquals(listOf("spot-1", "extended"), adBreak.adDataList.map { it.id })
        idleUntil { "adBreakEnded" in calls }

        // A new break is detected, and calls is cleared only afterwards, so adBreakStarted is
        // dropped and only what the direct URI playback produces remains.
        stream.adBreakDetected(null, "spot-2", 30.0, SystemClock.uptimeMillis())
        calls.clear()
        stream.playUri(Uri.parse("${server.loopback}/ad.mp3"), true)
        assertTrue(stream.isPlayingExtendedAd())
        idleUntil { "adBreakEnded" in calls }
        // Playing the URI directly yields adBreakEnded and none of the per-URL callbacks.
        assertEquals(listOf("adBreakEnded"), calls)
    }
}
