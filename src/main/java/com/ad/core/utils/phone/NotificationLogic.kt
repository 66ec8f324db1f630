/*
 * Builds and posts Android notifications on one channel whose id is fixed when the object is
 * created, and numbers each notification from its own counter. initializeLogic registers the
 * channel once on Android 8.0 and later, and cleanupLogic deletes it and clears the field so it
 * can be registered again; both do nothing without an application context from AdSDK.
 * showNotification posts at once when no icon URL is given. Otherwise it downloads the image on
 * the IO dispatcher, posts on the main dispatcher, and falls back to a notification without the
 * image if loading throws. Both paths build through constructNotification.
 */
package com.ad.core.utils.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ad.core.AdSDK
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

class NotificationLogic(
    private val channelId: String,
    notificationStartId: Int
) {
    /**
     * Channel registered by initializeLogic; null means none is registered yet, and it is the
     * guard both initializeLogic and cleanupLogic check.
     */
    internal var channel: NotificationChannel? = null

    /**
     * Pre-incremented before use, so with a start of 100 the ids handed out are 101, 102 and so
     * on.
     */
    private var notificationId: Int = notificationStartId

    private fun displayNotification(context: Context, title: String, text: String, bitmap: Bitmap?, autoCancel: Boolean?, pendingIntent: PendingIntent?) {

        val pair: Pair<Int, Notification> = constructNotification(context, title, text, bitmap, autoCancel, pendingIntent, null)

        // The tag is null, so the id alone identifies the notification, and each call gets a new
        // id, so posts never replace earlier ones.
        NotificationManagerCompat.from(context).notify(null, pair.first, pair.second)
    }

    fun cleanupLogic() {
        val context = AdSDK.getApplicationContext() ?: return
        // Channels exist only on API 26 and above, and a null channel means this instance
        // registered nothing to delete.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || this.channel == null) {
            return
        }
        val mNotificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
        mNotificationManager?.deleteNotificationChannel(this.channelId)
        this.channel = null
    }

    fun constructNotification(context: Context, title: String, text: String, bitmap: Bitmap?, autoCancel: Boolean?, pendingIntent: PendingIntent?, actions: List<Triple<Int, String, PendingIntent>>?): Pair<Int, Notification> {

        // Only an exactly empty title falls back to the application name; a title of spaces is
        // kept as given.
        val contentTitle = if (title.isEmpty()) AdSDK.getApplicationName() else title

        val builder = NotificationCompat.Builder(context, this.channelId).apply {
            setContentTitle(contentTitle)
            setContentText(text)
            priority = NotificationCompat.PRIORITY_DEFAULT

            try {
                // Uses the application's own icon resource; any exception is ignored and building
                // carries on.
                setSmallIcon(context.applicationInfo.icon)
            } catch (e: Exception) {

            }

            // A null value leaves the builder's default in place.
            if (autoCancel != null) {
                this.setAutoCancel(autoCancel)
            }

            if (bitmap != null) {
                setLargeIcon(bitmap)
            }

            if (pendingIntent != null) {
                setContentIntent(pendingIntent)
            }

            if (actions != null) {
                actions.forEach {
                    val (icon, actionTitle, intent) = it
                    addAction(icon, actionTitle, intent)
                }
            }
        }

        // The id is taken before build(), so each call consumes one number.
        val nid = ++notificationId

        val notification = builder.build()

        return Pair(nid, notification)
    }

    fun initializeLogic(silent: Boolean) {

        val context = AdSDK.getApplicationContext() ?: return

        val applicationName = AdSDK.getApplicationName()

        // A second call is a no-op while the channel is set, so the silent flag only matters on
        // the first successful creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.channel == null) {

            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT

            // Create the NotificationChannel
            val channel = NotificationChannel(this.channelId, applicationName, importance).apply {
                description = ""
            }

            if (silent) {
                channel.setSound(null, null)
            }

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)

            // The channel is stored even if the system service lookup returned null.
            this.channel = channel
        }
    }

    fun showNotification(title: String, text: String, iconUrlString: String?, autoCancel: Boolean?, pendingIntent: PendingIntent?) {

        val context = AdSDK.getApplicationContext() ?: return

        // A null or blank URL posts synchronously on the caller's thread.
        if (iconUrlString == null || iconUrlString.trim().isEmpty()) {
            val pair = constructNotification(context, title, text, null, autoCancel, pendingIntent, null)
            NotificationManagerCompat.from(context).notify(null, pair.first, pair.second)
            return
        }

        // Catches exceptions from the child coroutines, such as a malformed URL or a failed
        // connection. A stream that decodes to null does not throw and is posted with a null
        // bitmap.
        val handler = CoroutineExceptionHandler { _, _ ->
            // The image could not be loaded; show the notification without it
            CoroutineScope(Dispatchers.Main).launch {
                displayNotification(context, title, text, null, autoCancel, pendingIntent)
            }
        }

        CoroutineScope(handler).launch {
            launch(Dispatchers.Main) {

                // The network read runs on the IO dispatcher and the result returns to the main
                // dispatcher for posting.
                val bitmap = withContext(Dispatchers.IO) {
                    val url = URL(iconUrlString)
                    val connection = url.openConnection()
                    connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                }
                displayNotification(context, title, text, bitmap, autoCancel, pendingIntent)
            }
        }
    }
}
