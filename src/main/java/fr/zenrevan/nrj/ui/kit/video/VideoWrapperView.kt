/*
 * A full-bleed video view that plays one progressive stream from videoUrl in a StyledPlayerView
 * with controls hidden and zoom scaling, and builds or frees its ExoPlayer as the lifecycle it
 * observes changes. preparePlayer builds a player and stores it in player. releasePlayer frees it
 * and clears both references. On API 23 and below the pair runs on resume and pause; above that it
 * runs on start and stop. Detaching from the window always releases. Set videoUrl, repeatMode and
 * the listener before the first prepare, because each is read only when a player is built.
 */
package fr.zenrevan.nrj.ui.kit.video

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.BundledExtractorsAdapter
import com.google.android.exoplayer2.source.ProgressiveMediaExtractor
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import fr.zenrevan.rireetchansons.R
import java.util.Objects
import timber.log.Timber

class VideoWrapperView(context: Context) : LinearLayout(context), DefaultLifecycleObserver {

    private lateinit var exoPlayerView: StyledPlayerView

    /**
     * When null, preparePlayer does nothing and no player is created.
     */
    var videoUrl: String? = null
    var player: ExoPlayer? = null
    /**
     * Copied into each new player, so a change here affects only the next preparePlayer call.
     */
    var repeatMode = Player.REPEAT_MODE_ALL
    private var playerListener: Player.Listener? = null

    /**
     * Hides the controller and turns it off, so taps never show playback controls.
     */
    init {
        inflate(context.applicationContext, R.layout.view_video_wrapper, this)
        exoPlayerView = this.findViewById(R.id.exoPlayerView)
        exoPlayerView.hideController()
        exoPlayerView.useController = false
        exoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    fun preparePlayer() {
        videoUrl?.let { url ->
            val newPlayer = ExoPlayer.Builder(context).build()
            val defaultDataSourceFactory = DefaultDataSource.Factory(context)
            val dataSourceFactory = DefaultDataSource.Factory(context, defaultDataSourceFactory)
            val extractorsFactory = DefaultExtractorsFactory()
            // The lambda gives each extraction its own BundledExtractorsAdapter, all sharing one
            // DefaultExtractorsFactory.
            val mediaExtractorFactory = ProgressiveMediaExtractor.Factory { BundledExtractorsAdapter(extractorsFactory) }
            val drmSessionManagerProvider = DefaultDrmSessionManagerProvider()
            val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
            val mediaItem = MediaItem.fromUri(url)
            // createMediaSource reads the item's local configuration, so this fails early if the
            // item has none.
            Objects.requireNonNull(mediaItem.localConfiguration)
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, mediaExtractorFactory)
                .setDrmSessionManagerProvider(drmSessionManagerProvider)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                .setContinueLoadingCheckIntervalBytes(ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES)
                .createMediaSource(mediaItem)
            // Only a listener stored before this call is attached; a later setPlayerListener does
            // not reach the current player.
            playerListener?.let {
                newPlayer.addListener(it)
            }
            newPlayer.repeatMode = repeatMode
            // re-applies the player's video scaling mode to its renderers
            newPlayer.videoScalingMode = newPlayer.videoScalingMode
            // The view is bound before prepare, so the first decoded frames already have a surface
            // to draw on.
            exoPlayerView.player = newPlayer
            newPlayer.setMediaSource(mediaSource)
            newPlayer.prepare()
            newPlayer.playWhenReady = true
            player = newPlayer
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        // Example: on API 23, onPause releases and this rebuilds. On API 30, onStart has usually
        // built a player, so this runs only when player is still null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            Timber.tag("VideoWrapperView")
            Timber.d("onResume")
            preparePlayer()
            // Resuming is needed only when the video surface is a GLSurfaceView; for other
            // surfaces the cast gives null and the call is skipped.
            val glSurfaceView = exoPlayerView.videoSurfaceView as? GLSurfaceView
            glSurfaceView?.onResume()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // On API levels above 23, start and stop bound the player's life instead of resume and
        // pause.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Timber.tag("VideoWrapperView")
            Timber.d("onStart")
            preparePlayer()
            val glSurfaceView = exoPlayerView.videoSurfaceView as? GLSurfaceView
            glSurfaceView?.onResume()
        }
    }

    fun releasePlayer() {
        player?.let {
            it.release()
            // Nulling player lets the null check in onResume rebuild it later.
            player = null
            exoPlayerView.player = null
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Pairs with onResume on API 23 and below, so the player exists only while resumed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Timber.tag("VideoWrapperView")
            Timber.d("onPause")
            exoPlayerView.onPause()
            releasePlayer()
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Pas d'action utile nécessaire
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Timber.tag("VideoWrapperView")
        Timber.d("onAttachedToWindow")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Timber.tag("VideoWrapperView")
        Timber.d("onDetachedFromWindow")
        // Releases on detach whatever the API level or lifecycle state.
        exoPlayerView.onPause()
        releasePlayer()
    }

    override fun onStop(owner: LifecycleOwner) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Timber.tag("VideoWrapperView")
            Timber.d("onStop")
            exoPlayerView.onPause()
            releasePlayer()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Unregisters this view, so the destroyed owner sends it no further callbacks.
        owner.lifecycle.removeObserver(this)
        Timber.tag("VideoWrapperView")
        Timber.d("onDestroy")
    }

    fun setPlayerListener(listener: Player.Listener) {
        playerListener = listener
    }
}
