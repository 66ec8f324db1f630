/*
 * Checks that VideoWrapperView creates, attaches and releases its player as lifecycle callbacks
 * run and as the view is attached or detached. A fake LifecycleOwner stays RESUMED, ignores added
 * observers and records removed ones. This lets the test call the view's callbacks itself and see
 * what onDestroy unregisters. A player exists only between onStart with a URL set and either
 * onStop or detachment.
 */
package fr.zenrevan.nrj.ui.kit.video

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import fr.zenrevan.rireetchansons.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoWrapperViewTest {

    private val owner = object : LifecycleOwner {
        val removed = mutableListOf<LifecycleObserver>()
        override val lifecycle = object : Lifecycle() {
            override val currentState = State.RESUMED
            override fun addObserver(observer: LifecycleObserver) {}
            override fun removeObserver(observer: LifecycleObserver) { removed.add(observer) }
        }
    }

    @Test
    fun `the view plays its video url in a loop and follows the lifecycle`() {
        val view = VideoWrapperView(RuntimeEnvironment.getApplication())
        val playerView = view.findViewById<StyledPlayerView>(R.id.exoPlayerView)
        assertNotNull(playerView)

        // The listener is set before any player exists, yet the list shows it still receives the
        // repeat mode of the player created later.
        var repeatModes = mutableListOf<Int>()
        view.setPlayerListener(object : Player.Listener {
            override fun onRepeatModeChanged(repeatMode: Int) { repeatModes.add(repeatMode) }
        })
        view.onStart(owner)
        assertNull("no url, no player", view.player)

        view.videoUrl = "asset:///intro.mp4"
        view.onStart(owner)
        val player = view.player!!
        // Runs queued main-looper work before the player's state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("asset:///intro.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertTrue(player.playWhenReady)
        assertSame(player, playerView.player)
        // Exactly one repeat-mode change reached the listener.
        assertEquals(listOf(Player.REPEAT_MODE_ALL), repeatModes)

        view.onResume(owner)
        assertSame("above API 23 onResume keeps the player", player, view.player)
        view.onPause(owner)
        assertSame("above API 23 onPause keeps the player", player, view.player)
        view.onStop(owner)
        assertNull(view.player)
        // onStop releases the player and detaches it from the player view.
        assertNull(playerView.player)

        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        activity.setContentView(view)
        view.onStart(owner)
        assertNotNull(view.player)
        // Replacing the activity's content detaches the view, which releases its player without
        // any onStop.
        activity.setContentView(android.view.View(activity))
        assertNull("detaching the view releases the player", view.player)

        view.onDestroy(owner)
        // onDestroy removes the view itself as a lifecycle observer, exactly once.
        assertEquals(listOf<LifecycleObserver>(view), owner.removed)
    }
}
