/*
 * Runs the SDK end to end under Robolectric in two stages. First it initializes AdSDK with the
 * application, installs an analytics collector that prints every event, and requests the ads of
 * the VAST URL. Then it plays a stream through a RadioStream and announces a 5-second ad break
 * once the stream's player reports PLAYING. Each stage waits on a flag set by a callback
 * (requested, then finished), and runMainLoop polls that flag while it advances the main looper.
 */
package example

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.streaming.AdStreamManager
import com.ad.core.streaming.DvrBufferInfo
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The integrator's part, with Robolectric as the host app: run it with `bash example/run.sh`, which serves
 * example/files on port 8000. It prints what the SDK does and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /** The integrator's stream: it would read the ad breaks from the stream's metadata. */
    class RadioStream : AdStreamManager(null) {
        /**
         * Only prints what the player reports; the ad break below is announced by hand with
         * adBreakDetected, not read from this metadata.
         */
        override fun onMetadataFromPlayer(metadataList: List<AdPlayer.MetadataItem>, timeStamp: Long) {
            println("metadata: $metadataList")
        }
    }

    private val vastUrl = "http://localhost:8000/vast.xml"

    /** Runs the app's main thread until [done] holds (20 s at most). */
    private fun runMainLoop(done: () -> Boolean) {
        // The deadline is wall-clock time. When it passes, the loop returns without any error, and
        // the run goes on to its next step.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // Advances the paused main looper by 10 ms and runs the tasks due by then, including
            // ones posted with postAtTime. The real sleep after it gives other threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        // Must come first: DefaultAdPlayer's constructor fails its checkNotNull when
        // AdSDK.applicationContext is still null.
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        AdSDK.analytics = object : AnalyticsCollector {
            override fun log(event: AnalyticsEvent) = println("analytics: ${event.category} ${event.name} ${event.params}")
        }

        var requested = false
        AdRequestConnection(AdRequest.Builder().withUrlString(vastUrl).build()).requestAds { adManager, error ->
            adManager.adDataList.forEach { println("ad ${it.id}: ${it.mediaUrlString}, ${it.duration} s, ${it.apparentAdType()}") }
            println("requestAds: ${adManager.adDataList.size} ad(s), error: $error")
            requested = true
        }
        runMainLoop { requested }

        var finished = false
        val stream = RadioStream()
        stream.addListener(object : AdStreamManager.Listener {
            override fun adBreakStarted(stream: AdStreamManager, adManager: AdBaseManager) = println("adBreakStarted")
            override fun adBreakEnded(stream: AdStreamManager, adManager: AdBaseManager) = println("adBreakEnded")
            override fun willStartPlayingUrl(stream: AdStreamManager, url: Uri) = println("willStartPlayingUrl $url")
            override fun didPausePlayingUrl(stream: AdStreamManager, url: Uri) = println("didPausePlayingUrl $url")
            override fun didResumePlayingUrl(stream: AdStreamManager, url: Uri) = println("didResumePlayingUrl $url")
            // Either the end of a played URL or an error (next line) releases the final wait.
            override fun didFinishPlayingUrl(stream: AdStreamManager, url: Uri) = println("didFinishPlayingUrl $url").also { finished = true }
            override fun onError(stream: AdStreamManager, error: Error) = println("onError $error").also { finished = true }
            override fun onDvrMetadataReceived(stream: AdStreamManager, dvrBuffer: DvrBufferInfo) = println("onDvrMetadataReceived")
            override fun onMetadataChanged(stream: AdStreamManager, metadataItem: AdPlayer.MetadataItem) = println("onMetadataChanged $metadataItem")
        })
        stream.play("http://127.0.0.1:8000/stream.mp3")
        // Waits so that the break is announced while the stream is actually playing; the start
        // time given is the current uptime in milliseconds.
        runMainLoop { stream.getPlayer().status() == AdPlayer.Status.PLAYING }
        // the stream says an ad break of 5 s starts now
        stream.adBreakDetected(vastUrl, "break-1", 5.0, SystemClock.uptimeMillis())
        runMainLoop { finished }
    }
}
