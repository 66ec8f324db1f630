/*
 * Sends tracking URLs as HTTP GET requests, with optional macro expansion first, and retries
 * requests that fail for connectivity reasons. The manager overload builds a MacroContext from the
 * current ad or content player state, applies the caller's context on top, expands macros and
 * passes the result to fireWithoutMacroExpansion. A connectivity failure creates a RetryTask,
 * which is stored in requestFailMap under lock and reposted on the main looper with exponential
 * backoff. The retries stop when the request succeeds, fails for another reason or runs out of
 * attempts. cleanup cancels the tracked retries, and reinit also replaces the map, lock and
 * handler.
 */
package com.ad.core.macro

import android.os.Handler
import android.os.Looper
import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBreakManager.AdBreakManager
import com.ad.core.adManager.AdManager
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.macro.internal.replaceMacros
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.URLDataTask
import com.obleno.common.CommonContext
import com.obleno.common.SDKError
import com.obleno.common.Utils
import playerinfo.PlayerInfoFormatter
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object UrlEventDispatcher {

    /**
     * Requests waiting for a retry, keyed by their task. Every read and write here goes through
     * lock, and cleanup uses the entries to cancel the requests and their scheduled runnables.
     */
    internal var requestFailMap: MutableMap<URLDataTask, RetryTask> = mutableMapOf()

    /**
     * Re-executes one failed request each time the main handler runs it. The same instance is
     * reposted, so retryCount carries over between attempts.
     */
    class RetryTask(
        val urlDataTask: URLDataTask,
        val callback: ((Boolean, String) -> Unit)?,
    ) : Runnable {

        // Starts at 1 because the first retry is scheduled with this value: 2^1 * 1000 = 2000 ms.
        var retryCount = 1

        override fun run() {

            urlDataTask.execute { task, resultIO ->
                when {
                    // Each connectivity failure raises the count and doubles the delay: 2 gives
                    // 4000 ms, and so on up to 10, which gives 1,024,000 ms. A run with retryCount
                    // 10 that still fails goes to the else branch, so a request is sent at most 11
                    // times: the first send plus ten retries.
                    failedWithNoInternet(resultIO) && retryCount < 10 -> {
                        retryCount++
                        mainHandler.postDelayed(this, exponentialBackoffTimeDelay(retryCount))
                    }
                    else -> {
                        // Success, a non-connectivity failure and the last attempt all end here.
                        // The entry is dropped so cleanup no longer cancels it, then the callback
                        // reports success and the task's URL.
                        lock.withLock {
                            requestFailMap.remove(task)
                        }
                        callback?.invoke(resultIO is ResultIO.Success,
                            urlDataTask.urlString)
                    }
                }
            }
        }
    }

    /**
     * Retries are posted to this handler so that the backoff delays run on the main looper. It is
     * a var so that reinit can replace it.
     */
    private var mainHandler = Handler(Looper.getMainLooper())

    private var lock = ReentrantLock()

    /**
     * Make a HTTP GET on the given [urlString] after expanding the macros in it using the given [context]
     * and return a result on the [callback].
     *
     */
    fun fireWithMacroExpansion(urlString: String, context: MacroContext?, callback: ((Boolean, String) -> Unit)? = null) {
        // Macros are replaced once before sending, so any retries resend the already expanded URL.
        fireWithoutMacroExpansion(replaceMacros(urlString, context), callback)
    }

    /**
     * Make a HTTP GET on the given [urlString] and retrieve any macro substitution context from the given [manager].
     * Return a result on the [callback].
     *
     */
    fun fireWithMacroExpansion(urlString: String, manager: AdBaseManager?, context: MacroContext?, callback: ((Boolean, String) -> Unit)? = null) {
        // Only AdManager and AdBreakManager produce a context. Any other manager, or null, yields
        // null, and the caller's context is then used unchanged.
        val managerContext: MacroContext? = when (manager) {
            is AdManager -> {
                // A currentAdIndex of -1 means no ad is selected. In that case the start time,
                // capabilities, state and ad type come from the integrator's content player
                // instead of the ad player.
                val relevantAdStartTime =
                        if (manager.currentAdIndex != -1) {
                            manager.adPlayer?.currentTime
                        } else {
                            AdSDK.integratorContext?.contentPlayer?.currentTime
                        }
                // The ad and content current times depend on the same index test, so at most one
                // of them is non-null.
                val relevantAdCurrentTime = if (manager.currentAdIndex != -1) manager.adPlayer?.currentTime else null
                val relevantContentCurrentTime = if (manager.currentAdIndex == -1) AdSDK.integratorContext?.contentPlayer?.currentTime else null

                // Indexing adDataList relies on currentAdIndex being within its bounds whenever it
                // is not -1.
                val relevantMediaUrlString = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].mediaUrlString else null
                val relevantAdServingId = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].inlineAd?.inLine?.adServingId else null

                val capabilities =
                        if (manager.currentAdIndex != -1) {
                            manager.adPlayer?.playerCapabilities
                        } else {
                            AdSDK.integratorContext?.contentPlayer?.playerCapabilities
                        }

                val states =
                        if (manager.currentAdIndex != -1) {
                            manager.adPlayer?.playerState
                        } else {
                            AdSDK.integratorContext?.contentPlayer?.playerState
                        }

                val relevantAdType = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].apparentAdType() else AdSDK.integratorContext?.adType

                // The user agent is always formatted from the ad player, even when no ad is
                // selected.
                val userAgent = PlayerInfoFormatter.shared.format(manager.adPlayer)
                val relevantRemainingAdBreakTime = manager.remainingAdBreakTime


                val playerContext = MacroContext(
                    null,
                    null,
                    relevantAdStartTime,
                    relevantContentCurrentTime,
                    null,
                    null,
                    relevantRemainingAdBreakTime,
                    null,
                    relevantAdType,
                    null,
                    null,
                    userAgent,
                    null,
                    null,
                    null,
                    null,
                    capabilities,
                    states,
                    relevantAdCurrentTime,
                    relevantMediaUrlString,
                    relevantAdServingId)

                // The player-derived values are applied with updateContext on top of the manager's
                // macroContext. An empty MacroContext is used instead when deepCopy returns null.
                val managerContextCopy = Utils.deepCopy<MacroContext>(manager.macroContext) ?: MacroContext()

                managerContextCopy.updateContext(playerContext)

                managerContextCopy
            }

            is AdBreakManager -> {
                val relevantAdStartTime = manager.adPlayer?.currentTime
                // Here an ad counts as active only if one is selected and its state is not
                // Completed. Otherwise the ad player's time is reported as content time. For
                // example, index 2 with adStates[2] == Completed gives a null ad current time and
                // a content time taken from adPlayer.
                val relevantAdCurrentTime =
                        if (manager.currentAdIndex == -1 || manager.adStates[manager.currentAdIndex] == AdEvent.Type.State.Completed) {
                            null
                        } else {
                            manager.adPlayer?.currentTime
                        }
                val relevantContentCurrentTime =
                        if (manager.currentAdIndex == -1 || manager.adStates[manager.currentAdIndex] == AdEvent.Type.State.Completed) {
                            manager.adPlayer?.currentTime
                        } else {
                            null
                        }
                // Unlike the times above, the media URL, serving id, capabilities, state and ad
                // type depend only on the index, so a Completed ad still supplies them.
                val relevantMediaUrlString = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].mediaUrlString else null
                val relevantAdServingId = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].inlineAd?.inLine?.adServingId else null

                val capabilities =
                        if (manager.currentAdIndex != -1) {
                            manager.adPlayer?.playerCapabilities
                        } else {
                            AdSDK.integratorContext?.contentPlayer?.playerCapabilities
                        }

                val states =
                        if (manager.currentAdIndex != -1) {
                            manager.adPlayer?.playerState
                        } else {
                            AdSDK.integratorContext?.contentPlayer?.playerState
                        }

                val relevantAdType = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].apparentAdType() else AdSDK.integratorContext?.adType

                val userAgent = PlayerInfoFormatter.shared.format(manager.adPlayer)
                val relevantRemainingAdBreakTime = manager.remainingAdBreakTime

                // Unlike the AdManager branch, this context sets
                // ServerSide.SERVER_ON_BEHALF_OF_A_CLIENT.
                val playerContext = MacroContext(
                    null,
                    null,
                    relevantAdStartTime,
                    relevantContentCurrentTime,
                    null,
                    null,
                    relevantRemainingAdBreakTime,
                    null,
                    relevantAdType,
                    null,
                    null,
                    userAgent,
                    null,
                    ServerSide.SERVER_ON_BEHALF_OF_A_CLIENT,
                    null,
                    null,
                    capabilities,
                    states,
                    relevantAdCurrentTime,
                    relevantMediaUrlString,
                    relevantAdServingId)

                val managerContextCopy = Utils.deepCopy<MacroContext>(manager.macroContext) ?: MacroContext()

                managerContextCopy.updateContext(playerContext)

                managerContextCopy
            }

            is AdBreakManager -> {
                val relevantAdStartTime = manager.adPlayer?.currentTime
                val relevantAdCurrentTime =
                        if (manager.currentAdIndex == -1 || manager.adStates[manager.currentAdIndex] == AdEvent.Type.State.Completed) {
                            null
                        } else {
                            manager.adPlayer?.currentTime
                        }
                val relevantContentCurrentTime =
                        if (manager.currentAdIndex == -1 || manager.adStates[manager.currentAdIndex] == AdEvent.Type.State.Completed) {
                            manager.adPlayer?.currentTime
                        } else {
                            null
                        }
                val relevantMediaUrlString = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].mediaUrlString else null
                val relevantAdServingId = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].inlineAd?.inLine?.adServingId else null

                val capabilities =
                        if (manager.currentAdIndex != -1) {
                            manager.adPlayer?.playerCapabilities
                        } else {
                            AdSDK.integratorContext?.contentPlayer?.playerCapabilities
                        }

                val states =
                        if (manager.currentAdIndex != -1) {
                            manager.adPlayer?.playerState
                        } else {
                            AdSDK.integratorContext?.contentPlayer?.playerState
                        }

                val relevantAdType = if (manager.currentAdIndex != -1) manager.adDataList[manager.currentAdIndex].apparentAdType() else AdSDK.integratorContext?.adType

                val userAgent = PlayerInfoFormatter.shared.format(manager.adPlayer)
                val relevantRemainingAdBreakTime = manager.remainingAdBreakTime

                val playerContext = MacroContext(
                    null,
                    null,
                    relevantAdStartTime,
                    relevantContentCurrentTime,
                    null,
                    null,
                    relevantRemainingAdBreakTime,
                    null,
                    relevantAdType,
                    null,
                    null,
                    userAgent,
                    null,
                    ServerSide.SERVER_ON_BEHALF_OF_A_CLIENT,
                    null,
                    null,
                    capabilities,
                    states,
                    relevantAdCurrentTime,
                    relevantMediaUrlString,
                    relevantAdServingId)

                val managerContextCopy = Utils.deepCopy<MacroContext>(null) ?: MacroContext()

                managerContextCopy.updateContext(playerContext)

                managerContextCopy
            }
            else -> null
        }

        // The caller's context is applied last, after the player snapshot. When managerContext is
        // null this step does nothing, because the fallback below passes the caller's context on
        // directly.
        context?.let {
            managerContext?.updateContext(it)
        }

        fireWithMacroExpansion(urlString, managerContext ?: context, callback)
    }

    /**
     * Make a HTTP GET on the given [urlString] and return a result on the [callback].
     *
     */
    fun fireWithoutMacroExpansion(urlString: String, callback: ((Boolean, String) -> Unit)? = null) {
        // A User-Agent header is sent only when CommonContext.userAgent is set; otherwise a null
        // header map is passed.
        URLDataTask(
            urlString,
            Utils.HttpMethodEnum.GET,
            CommonContext.userAgent?.let { mapOf("User-Agent" to it) },
            null,
            null,
        ).execute { task, resultIO ->
            when {
                // connectivity failures are retried later with an exponential backoff
                failedWithNoInternet(resultIO) -> {
                    // The callback is not invoked for this failure. It is handed to the RetryTask,
                    // which reports the final outcome.
                    val retryTask = RetryTask(task, callback)
                    lock.withLock {
                        requestFailMap[task] = retryTask
                    }
                    // The first retry waits 2000 ms, because retryCount starts at 1.
                    mainHandler.postDelayed(retryTask,
                        exponentialBackoffTimeDelay(retryTask.retryCount)
                    )
                }
                else -> callback?.invoke(resultIO is ResultIO.Success, urlString)
            }

        }
    }

    /**
     * Only an SDKError with UNKNOWN_HOST, REQUEST_TIMEOUT or REQUEST_INTERRUPTED counts as
     * retryable. Successes, other error codes and failures that are not an SDKError all return
     * false.
     */
    private fun failedWithNoInternet(resultIO: ResultIO<*, *>): Boolean {
        return ((resultIO as? ResultIO.Failure)?.failure as? SDKError)?.let { error ->
            error.sdkErrorCode == SDKError.SDKErrorCode.UNKNOWN_HOST ||
                    error.sdkErrorCode == SDKError.SDKErrorCode.REQUEST_TIMEOUT ||
                    error.sdkErrorCode == SDKError.SDKErrorCode.REQUEST_INTERRUPTED
        } ?: false
    }

    fun cleanup() {
        // Cancels every tracked request and removes its scheduled RetryTask from the handler
        // before clearing the map. Callbacks for these requests are not invoked here.
        lock.withLock {
            requestFailMap.keys.forEach { it.cancel() }
            requestFailMap.values.forEach {
                mainHandler.removeCallbacks(it)
            }
            requestFailMap.clear()
        }
    }

    /**
     * Returns 2^failCount seconds as milliseconds; for example, 3 gives 8000. Math.pow yields a
     * double, which is truncated to Long.
     */
    internal fun exponentialBackoffTimeDelay(failCount: Int): Long = (Math.pow(2.0, failCount.toDouble()) * 1000).toLong()

    /**
     * Cancels the pending retries first, then replaces the map, lock and handler with fresh
     * instances.
     */
    internal fun reinit() {
        cleanup()
        requestFailMap = mutableMapOf()
        lock = ReentrantLock()
        mainHandler = Handler(Looper.getMainLooper())
    }
}
