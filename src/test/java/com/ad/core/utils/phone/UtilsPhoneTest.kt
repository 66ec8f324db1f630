/*
 * Checks three UtilsPhone helpers: the event type chosen for a player error, skip offsets parsed
 * from a creative, and runIfOnMainThread. That last one runs its block on the main looper and, in
 * a debuggable app, refuses calls from another thread.
 */
package com.ad.core.utils.phone

import android.content.pm.ApplicationInfo
import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.Linear
import com.ad.core.idleUntil
import com.obleno.common.AdPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UtilsPhoneTest {

    /**
     * A dynamic proxy AdPlayer whose status() returns the given status. Every other method returns
     * null, which fails for any method with a primitive return type.
     */
    private fun playerWith(status: AdPlayer.Status) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdPlayer::class.java)) { _, method, _ ->
        if (method.name == "status") status else null
    } as AdPlayer

    @Test
    fun `errors, skip offsets and the main thread`() {
        assertEquals(AdEvent.Type.State.PlaybackError, UtilsPhone.getErrorEventTypeFromPlayer(playerWith(AdPlayer.Status.FAILED)))
        assertEquals(AdEvent.Type.Other.Error, UtilsPhone.getErrorEventTypeFromPlayer(playerWith(AdPlayer.Status.PLAYING)))

        // A clock-style offset is read as seconds: 1 min 5.5 s gives 65.5.
        assertEquals(65.5, UtilsPhone.getSkipOffsetFromStr(Creative(linear = Linear(skipoffset = "00:01:05.500")), 90.0)!!, 1e-9)
        // A percentage is taken of the duration: 10 % of 90 s gives 9.0.
        assertEquals(9.0, UtilsPhone.getSkipOffsetFromStr(Creative(linear = Linear(skipoffset = "10%")), 90.0)!!, 1e-9)
        assertNull(UtilsPhone.getSkipOffsetFromStr(Creative(linear = Linear()), 90.0))

        val app = RuntimeEnvironment.getApplication()
        AdSDK.initialize(app)
        val main = Looper.getMainLooper()
        assertTrue(UtilsPhone.runIfOnMainThread { Looper.myLooper() == main })
        var fromWorker: Boolean? = null
        // Called from a worker thread, the block still runs on the main looper, and its result is
        // handed back to the worker.
        thread { fromWorker = UtilsPhone.runIfOnMainThread { Looper.myLooper() == main } }
        idleUntil { fromWorker != null }
        assertTrue(fromWorker!!)

        // Once the app is marked debuggable, a call from a worker thread throws instead.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        var thrown: Throwable? = null
        thread { thrown = runCatching { UtilsPhone.runIfOnMainThread { 1 } }.exceptionOrNull() }.join()
        assertEquals("This method should be called on the main thread", thrown?.message)
    }
}
