/*
 * Runs a stream's ad break with the Open Measurement plugin initialized and checks the session
 * recorded for its ad, event by event. The test plays a local silent MP3 and detects a break from
 * a served VAST document. It then drives pause, resume and a skip, and compares the whole event
 * list. Finally it checks that a player error ends a placeholder ad's session, and that a new
 * break opens no session once the plugin is uninitialized.
 */
package com.obleno.omsdk

import admanager.AdManagerEvent
import android.os.SystemClock
import com.ad.core.AdSDK
import com.ad.core.LocalServer
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.VastDocuments
import com.ad.core.idleUntil
import com.ad.core.silentMp3
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.iab.omid.library.Omid
import com.obleno.common.AdPlayer
import com.obleno.omsdk.plugin.OmsdkPlugin
import com.obleno.omsdk.plugin.config.ConfigOmsdkPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OmsdkPluginTest {

    /**
     * videoViewId 7 is expected to come back as the session's adViewId.
     */
    class RadioStream : AdStreamManager(AdManagerStreamingSettings(videoViewId = 7)) {
        override fun onMetadataFromPlayer(metadataList: List<AdPlayer.MetadataItem>, timeStamp: Long) {}
    }

    @Test
    fun `the ads of a stream's break are measured, each in its session`() = LocalServer().use { server ->
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        var callbacks = 0
        // Initializing twice runs the callback both times.
        OmsdkPlugin.initialize(ConfigOmsdkPlugin()) { callbacks++ }
        OmsdkPlugin.initialize(ConfigOmsdkPlugin()) { callbacks++ }
        assertEquals(2, callbacks)
        assertTrue(Omid.isActive)

        server.answers["/live.mp3"] = LocalServer.Answer(200, silentMp3(8.0), mapOf("Content-Type" to "audio/mpeg"))
        server.serve("/vast.xml", VastDocuments.inline4(base = server.base, duration = "00:00:04.000"))
        val stream = RadioStream()
        stream.play("${server.loopback}/live.mp3")
        idleUntil { stream.getPlayer().status() == AdPlayer.Status.PLAYING }
        stream.adBreakDetected("${server.base}/vast.xml", "break", 6.0, SystemClock.uptimeMillis())
        idleUntil { Omid.sessions.isNotEmpty() }
        val session = Omid.sessions.single()
        assertEquals("audio", session.creativeType)
        assertEquals("inline-1", session.adId)
        assertEquals(7, session.adViewId)
        assertEquals(listOf("vendor.example-omid"), session.verificationScriptResources.map { it.vendorKey })
        stream.pause()
        idleUntil { "pause" in session.events }
        stream.resume()
        idleUntil { "thirdQuartile" in session.events }
        // The skip is reported straight through the break manager, and then the break is finished.
        // The session records skipped and then complete.
        stream.getAdBreakManager()!!.apply { notifyEvent(AdManagerEvent(AdEvent.Type.State.DidSkip, adDataList.single(), null)) }
        stream.adBreakFinished()
        assertEquals(listOf("sessionStart", "loaded skipOffset=5.0 autoPlay=true", "impression", "start duration=4.0 volume=1.0", "pause", "resume",
            "firstQuartile", "midpoint", "thirdQuartile", "skipped", "complete", "sessionFinish"), session.events)

        // an error of the player during an ad ends its session
        stream.adBreakDetected(null, "spot", 30.0, SystemClock.uptimeMillis())
        // A placeholder ad has no duration, so its start reports 86 400 s.
        assertEquals("without a duration, 24 h", "start duration=86400.0 volume=1.0", Omid.sessions.last().events.last())
        server.serve("/broken.mp3", "", status = 500)
        stream.play("${server.loopback}/broken.mp3")
        idleUntil { "sessionFinish" in Omid.sessions.last().events }
        // The finished session must contain an error event.
        assertTrue(Omid.sessions.last().events.any { it.startsWith("error ") })
        stream.stop()

        OmsdkPlugin.uninitialize()
        stream.adBreakDetected(null, "unmeasured", 30.0, SystemClock.uptimeMillis())
        // After uninitialize, the unmeasured break adds no session, so the two sessions from
        // before are all there are.
        assertEquals(2, Omid.sessions.size)
    }
}
