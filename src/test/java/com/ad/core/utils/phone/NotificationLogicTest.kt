/*
 * Checks NotificationLogic under Robolectric, reading the shadow NotificationManager to see the
 * channel it creates and the notifications it posts. The first test runs one instance through its
 * life in order: initializeLogic creates the channel, and showNotification posts with or without a
 * downloaded large icon. After that, constructNotification builds notifications without posting
 * them, and cleanupLogic deletes the channel. Each post is awaited through posted() rather than
 * assumed to be immediate.
 */
package com.ad.core.utils.phone

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.ad.core.AdSDK
import com.ad.core.LocalServer
import com.ad.core.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class NotificationLogicTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    /**
     * A 4×4 PNG encoded in memory with AWT, so the served icon decodes as a real image.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /**
     * Waits until at least count notifications exist, then returns all of them. Callers pick
     * theirs out by title, since only a count is awaited.
     */
    private fun posted(count: Int): List<Notification> {
        idleUntil { shadowOf(manager).allNotifications.size >= count }
        return shadowOf(manager).allNotifications
    }

    @Test
    fun `notifications are posted on their channel, with the icon's image when it can be had`() {
        AdSDK.initialize(app)
        val logic = NotificationLogic("ads", 100)
        logic.initializeLogic(silent = true)
        val channel = manager.getNotificationChannel("ads")
        assertNotNull(channel)
        // A silent channel has no sound set.
        assertNull(channel.sound)
        // The channel's visible name is a fixed string, not its id.
        assertEquals("Rire et Chansons", channel.name)

        val intent = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // An empty title falls back to that same fixed name.
        logic.showNotification("", "Listen now", null, true, intent)
        val first = posted(1).single()
        assertEquals("Rire et Chansons", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Listen now", first.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(first.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertSame(intent, first.contentIntent)
        assertNull(first.getLargeIcon())

        LocalServer().use { server ->
            server.answers["/icon.png"] = LocalServer.Answer(200, png())
            server.serve("/missing.png", "", status = 404)
            logic.showNotification("With image", "text", "${server.base}/icon.png", null, null)
            assertNotNull(posted(2).first { it.extras.getString(Notification.EXTRA_TITLE) == "With image" }.getLargeIcon())
            logic.showNotification("Without image", "text", "${server.base}/missing.png", null, null)
            // A 404 for the icon still posts the notification, just without a large icon.
            assertNull(posted(3).first { it.extras.getString(Notification.EXTRA_TITLE) == "Without image" }.getLargeIcon())
        }

        val (id, notification) = logic.constructNotification(app, "Title", "text", null, false, null,
            listOf(Triple(0, "Open", intent), Triple(0, "Dismiss", intent)))
        // Ids count up from the base of 100. After three notifications have been shown this one is
        // 104, and the next build gets 105.
        assertEquals(104, id)
        assertEquals(listOf("Open", "Dismiss"), notification.actions.map { it.title.toString() })
        assertEquals(105, logic.constructNotification(app, "Title", "text", null, null, null, null).first)

        logic.cleanupLogic()
        assertNull(manager.getNotificationChannel("ads"))
    }

    @Test
    fun `a channel that is not silent keeps its sound`() {
        AdSDK.initialize(app)
        NotificationLogic("loud", 0).initializeLogic(silent = false)
        // With silent = false the channel's sound is left set.
        assertNotNull(manager.getNotificationChannel("loud").sound)
    }
}
