/*
 * Wraps one ExoPlayer and turns its callbacks into AdPlayer.Listener calls. Playback-state changes
 * become buffering and end notices, isPlaying changes become play, pause and resume, and loading
 * changes carry the current media item index. ICY and ID3 text metadata become MetadataItems. The
 * status field and the buffering and started flags are shared by these callbacks and by load and
 * reset. play and pause only set playWhenReady, so listeners hear of them only through ExoPlayer's
 * later callbacks.
 */
package adplayer

import com.ad.core.AdSDK
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.obleno.common.AdPlayer

/**
 * The player that AdStreamManager uses when its settings give none: ExoPlayer, created on the calling
 * thread (the main one) with AdSDK's application context. The stream's ICY and ID3 text metadata are
 * handed on as [AdPlayer.MetadataItem]s ("title" for an ICY stream title).
 */
class DefaultAdPlayer : AdPlayer {

    /**
     * checkNotNull throws IllegalStateException with this message when AdSDK.initialize has not
     * run.
     */
    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(
        checkNotNull(AdSDK.applicationContext) { "AdSDK.initialize must be called first" }).build()
    /**
     * addListener keeps it free of duplicates; each iterates over a copy, so a listener may remove
     * itself while being called.
     */
    private val listeners = mutableListOf<AdPlayer.Listener>()
    private var status = AdPlayer.Status.IDLE
    /**
     * Makes onBufferingFinished fire once and only after a BUFFERING state, on the next change to
     * any other state (READY, ENDED or IDLE).
     */
    private var buffering = false
    /**
     * Separates the first playing report after a load (onPlay) from later ones (onResume). load,
     * reset and ENDED clear it.
     */
    private var started = false

    init {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Trace BUFFERING then READY: onBuffering, then onBufferingFinished. status stays
                // BUFFERING after READY until onIsPlayingChanged sets PLAYING.
                if (playbackState == Player.STATE_BUFFERING) {
                    buffering = true
                    status = AdPlayer.Status.BUFFERING
                    each { it.onBuffering() }
                } else if (buffering) {
                    buffering = false
                    each { it.onBufferingFinished() }
                }
                // When ENDED follows buffering, onBufferingFinished fires before onEnded.
                if (playbackState == Player.STATE_ENDED) {
                    status = AdPlayer.Status.FINISHED
                    started = false
                    each { it.onEnded() }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                when {
                    isPlaying -> {
                        // Read before status is overwritten. onResume fires only when coming back
                        // from PAUSED, so after a buffering stall mid-play, neither onPlay nor
                        // onResume fires.
                        val paused = status == AdPlayer.Status.PAUSED
                        status = AdPlayer.Status.PLAYING
                        if (!started) each { it.onPlay() } else if (paused) each { it.onResume() }
                        started = true
                    }
                    // A stop in playing counts as a pause only when playWhenReady was cleared, as
                    // pause() does. Stops from buffering or ending leave status to
                    // onPlaybackStateChanged.
                    !exoPlayer.playWhenReady && started -> {
                        status = AdPlayer.Status.PAUSED
                        each { it.onPause() }
                    }
                }
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                // Read when the callback runs; load sets a single media item, so this is 0 after a
                // load.
                val index = exoPlayer.currentMediaItemIndex
                if (isLoading) each { it.onLoading(index) } else each { it.onLoadingFinished(index) }
            }

            override fun onPlayerError(error: PlaybackException) {
                status = AdPlayer.Status.FAILED
                // Falls back to the error code's name when the exception has no message.
                each { it.onError(error.message ?: error.errorCodeName) }
            }

            override fun onMetadata(metadata: Metadata) {
                // An ICY title becomes key "title", and an ID3 text frame uses its frame id with
                // its first value. Entries without text are dropped, and an empty result calls no
                // listener.
                val items = (0 until metadata.length()).mapNotNull { i ->
                    when (val entry = metadata.get(i)) {
                        is IcyInfo -> entry.title?.let { AdPlayer.MetadataItem("title", it) }
                        is TextInformationFrame -> entry.values.firstOrNull()?.let { AdPlayer.MetadataItem(entry.id, it) }
                        else -> null
                    }
                }
                if (items.isNotEmpty()) each { it.onMetadata(items) }
            }
        })
    }

    private fun each(block: (AdPlayer.Listener) -> Unit) = listeners.toList().forEach(block)

    /**
     * ExoPlayer reports milliseconds: 2500 becomes 2.5 seconds.
     */
    override val currentTime: Double get() = exoPlayer.currentPosition / 1000.0

    override val volume: Float get() = exoPlayer.volume

    override val playerCapabilities: List<String> = listOf("mute", "autoplay")

    /**
     * Reports "muted" only at a volume of exactly 0.
     */
    override val playerState: List<String> get() = if (exoPlayer.volume == 0f) listOf("muted") else emptyList()

    /** ExoPlayer goes on loading a paused stream. */
    override val isBufferingWhilePaused: Boolean = true

    override fun status() = status

    /** This player plays what it loads, one URL at a time: it keeps no queue. */
    override fun setEnqueueEnabledHint(enabled: Boolean) {}

    /** This player keeps no cache of the ads' media files. */
    override fun setCacheAssetsHint(enabled: Boolean) {}

    override fun addListener(listener: AdPlayer.Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: AdPlayer.Listener) {
        listeners.remove(listener)
    }

    /** No queue: [load] plays the URL. */
    override fun enqueue(creativeUrlString: String, index: Int) {}

    override fun load(creativeUrlString: String) {
        // Cleared so that the next playing report is an onPlay. prepare loads the media but does
        // not start it; play must still be called.
        started = false
        exoPlayer.setMediaItem(MediaItem.fromUri(creativeUrlString))
        exoPlayer.prepare()
    }

    override fun play() {
        // Listeners learn of the start only through onIsPlayingChanged once ExoPlayer actually
        // plays.
        exoPlayer.playWhenReady = true
    }

    override fun pause() {
        exoPlayer.playWhenReady = false
    }

    override fun reset() {
        // status is set to IDLE directly here, not through a callback.
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        started = false
        status = AdPlayer.Status.IDLE
    }
}
