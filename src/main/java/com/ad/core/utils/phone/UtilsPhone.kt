/*
 * Small helpers for the ad SDK: they map a player's state to an error event type, work out a
 * creative's skip offset, read the host app's debuggable flag and run suspend blocks on the main
 * thread. Both main-thread runners block the calling thread until the block returns.
 * runIfOnMainThread also checks isDebuggable to choose between throwing and logging when it is
 * called from another thread.
 */
package com.ad.core.utils.phone

import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Creative
import com.ad.core.utils.common.extension.toTimeInSeconds
import com.obleno.common.AdPlayer
import com.obleno.common.log.DefaultLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object UtilsPhone {

    /**
     * Only a FAILED status gives PlaybackError; a null player or any other status gives the
     * generic Error type.
     */
    fun getErrorEventTypeFromPlayer(adPlayer: AdPlayer?): AdEvent.Type {
        return when (adPlayer?.status()) {
            AdPlayer.Status.FAILED -> AdEvent.Type.State.PlaybackError
            else -> AdEvent.Type.Other.Error
        }
    }

    fun getSkipOffsetFromStr(creative: Creative?, duration: Double?): Double? {
        // The skip offset is first parsed without the duration; only if that gives null is the
        // overload taking the duration tried.
        return creative?.linear?.skipoffset.toTimeInSeconds() ?: creative?.linear?.skipoffset.toTimeInSeconds(duration)
    }


    // Whether the host application is built as debuggable
    fun isDebuggable(): Boolean {
        val context = AdSDK.applicationContext
        // Without an application context this returns false.
        return context?.applicationInfo?.let {
            (it.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } ?: false
    }

    fun <T> runIfOnMainThread(block: suspend CoroutineScope.() -> T): T {
        // On the main thread the block runs directly inside runBlocking on the calling thread.
        return if (Looper.getMainLooper() == Looper.myLooper()) {
            runBlocking {
                block()
            }
        } else {
            val exception = RuntimeException("This method should be called on the main thread")
            // Debuggable builds throw here; other builds log the error and send the block to a
            // main-looper Handler dispatcher while the caller waits.
            if (isDebuggable()) throw exception
            DefaultLogger.e("Utils", "This method should be called on the main thread", exception, false)
            runBlocking {
                withContext(
                    Handler(Looper.getMainLooper()).asCoroutineDispatcher("MainThreadHandlerDispatcher")
                ) {
                    block()
                }
            }
        }
    }

    /*please don't use this method use runIfOnMainThread*/

    @Throws(InterruptedException::class)
    fun <T> runOnMainThread(block: suspend CoroutineScope.() -> T): T {
        return if (Looper.getMainLooper() == Looper.myLooper()) {
            runBlocking {
                block()
            }
        } else {
            // Off the main thread the block is sent to the main looper with no check or logging,
            // and the caller blocks until it finishes.
            runBlocking {
                withContext(
                    Handler(Looper.getMainLooper()).asCoroutineDispatcher("MainThreadHandlerDispatcher")
                ) {
                    block()
                }
            }
        }
    }

}
