package com.obleno.common

/** A player of streams and ad media files, as the SDK drives it. */
interface AdPlayer {

    enum class Status { IDLE, BUFFERING, PLAYING, PAUSED, FINISHED, FAILED }

    /** One metadata field of the stream (ICY or ID3), as key and value. */
    data class MetadataItem(val key: String, val value: String)

    interface Listener {
        fun onBuffering() {}
        fun onBufferingFinished() {}
        fun onEnded() {}
        fun onError(error: String) {}
        fun onLoading(index: Int?) {}
        fun onLoadingFinished(index: Int?) {}
        fun onMetadata(metadataList: List<MetadataItem>) {}
        fun onPause() {}
        fun onPlay() {}
        fun onResume() {}
        fun onSeekToTrackEnd(index: Int) {}
    }

    /** The playhead, in seconds. */
    val currentTime: Double?

    val volume: Float?

    /** The VAST player capabilities ([PLAYERCAPABILITIES]), such as "skip" or "mute". */
    val playerCapabilities: List<String>?

    /** The VAST player state ([PLAYERSTATE]), such as "muted" or "fullscreen". */
    val playerState: List<String>?

    /** Whether the player keeps buffering while paused, as a live stream does. */
    val isBufferingWhilePaused: Boolean?

    fun status(): Status

    fun setEnqueueEnabledHint(enabled: Boolean)

    fun setCacheAssetsHint(enabled: Boolean)

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun enqueue(creativeUrlString: String, index: Int)

    fun load(creativeUrlString: String)

    fun play()

    fun pause()

    fun reset()
}
