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
import eb.d1_2
import eb.m0_2
import eb.r_2
import eb.s1_2
import fr.zenrevan.rireetchansons.R
import hd.q
import hd.v_2
import ic.j0_2
import java.util.Objects
import mb.f_2
import u3.b_2
import zu.a_2

class VideoWrapperView(context: Context) : LinearLayout(context), DefaultLifecycleObserver {

    private lateinit var exoPlayerView: StyledPlayerView

    var videoUrl: String? = null
    var player: m0_2? = null
    var repeatMode = 2
    private var playerListener: s1_2.c_2? = null

    init {
        inflate(context.applicationContext, R.layout.view_video_wrapper, this)
        exoPlayerView = this.findViewById(R.id.exoPlayerView)
        exoPlayerView.d()
        exoPlayerView.useController = false
        exoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    fun preparePlayer() {
        videoUrl?.let { url ->
            val newPlayer = r_2.b_2(context).a() as m0_2
            val defaultDataSourceFactory = q.a_2(context)
            val dataSourceFactory = q.a_2(context, defaultDataSourceFactory)
            val extractorsFactory = f_2()
            val mediaSourceFactory = b_2(extractorsFactory)
            val drmSessionManager = DefaultDrmSessionManagerProvider()
            val loadErrorHandlingPolicy = v_2()
            val mediaItem = d1_2.b(url)
            Objects.requireNonNull(mediaItem.c)
            val mediaSource = j0_2(mediaItem, dataSourceFactory, mediaSourceFactory, drmSessionManager.get(mediaItem), loadErrorHandlingPolicy, 1048576)
            playerListener?.let {
                newPlayer.l.a(it)
            }
            newPlayer.c(repeatMode)
            newPlayer.P0()
            newPlayer.I(newPlayer.F)
            exoPlayerView.player = newPlayer
            newPlayer.G0(mediaSource)
            newPlayer.prepare()
            newPlayer.k(true)
            player = newPlayer
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            a_2.a.g("VideoWrapperView")
            a_2.a.a("onResume")
            preparePlayer()
            val gLSurfaceView = exoPlayerView.videoSurfaceView as? GLSurfaceView
            gLSurfaceView?.onResume()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            a_2.a.g("VideoWrapperView")
            a_2.a.a("onStart")
            preparePlayer()
            val gLSurfaceView = exoPlayerView.videoSurfaceView as? GLSurfaceView
            gLSurfaceView?.onResume()
        }
    }

    fun releasePlayer() {
        player?.let {
            it.release()
            player = null
            exoPlayerView.player = null
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            a_2.a.g("VideoWrapperView")
            a_2.a.a("onPause")
            exoPlayerView.g()
            releasePlayer()
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Pas d'action utile nécessaire
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        a_2.a.g("VideoWrapperView")
        a_2.a.a("onAttachedToWindow")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        a_2.a.g("VideoWrapperView")
        a_2.a.a("onDetachedFromWindow")
        exoPlayerView.g()
        releasePlayer()
    }

    override fun onStop(owner: LifecycleOwner) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            a_2.a.g("VideoWrapperView")
            a_2.a.a("onStop")
            exoPlayerView.g()
            releasePlayer()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        a_2.a.g("VideoWrapperView")
        a_2.a.a("onDestroy")
    }

    fun setPlayerListener(listener: s1_2.c_2) {
        playerListener = listener
    }
}
