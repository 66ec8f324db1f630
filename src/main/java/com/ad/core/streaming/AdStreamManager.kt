/*
 * Bridges an AdPlayer to ad-break handling and to a set of weakly held listeners. adBreakDetected
 * opens a break by creating an AdBreakManager when none exists, then arms a main-thread timeout
 * that calls adBreakFinished. getAdFromUrl then feeds ads into that manager, either fetched from a
 * URL or as a placeholder. Player callbacks are forwarded to listeners and stretch the timeout
 * while playback is held up. Interactivity metadata that arrives in pieces is joined before it
 * reaches the subclass and listeners. playMediaFile switches to an extended-ad mode in which most
 * forwarding stops and the end of playback closes the break.
 */
package com.ad.core.streaming

import adevents.adEventParams
import admanager.AdManagerEvent
import adplayer.DefaultAdPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Patterns
import com.ad.core.AdSDK
import com.ad.core.AdvertisementSettings
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adBreakManager.AdBreakManager
import com.ad.core.adFetcher.AdRequest
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.InLine
import com.ad.core.adFetcher.model.Linear
import com.ad.core.macro.MacroContext
import com.ad.core.module.AdDataForModules
import com.ad.core.module.ModuleManager
import com.ad.core.utils.common.extension.toMillisecondsTimestamp
import com.ad.core.utils.phone.UtilsPhone
import com.obleno.common.AdPlayer
import com.obleno.common.SDKError
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.analytics.AnalyticsLifecycle
import java.lang.ref.WeakReference
import maputils.copyParams
import java.util.UUID

/**
 * Subclasses must implement onMetadataFromPlayer. With null settings the player is a
 * DefaultAdPlayer, enqueueing is off, and new managers get no videoViewId.
 */
abstract class AdStreamManager(private val settings: AdManagerStreamingSettings?) {

    /**
     * Each callback is delivered by walking listenerList and skipping references whose listener
     * has been collected.
     */
    interface Listener {
        fun adBreakStarted(stream: AdStreamManager, adManager: AdBaseManager)
        fun adBreakEnded(stream: AdStreamManager, adManager: AdBaseManager)
        fun willStartPlayingUrl(stream: AdStreamManager, url: Uri)
        fun didPausePlayingUrl(stream: AdStreamManager, url: Uri)
        fun didResumePlayingUrl(stream: AdStreamManager, url: Uri)
        fun didFinishPlayingUrl(stream: AdStreamManager, url: Uri)
        fun onError(stream: AdStreamManager, error: Error)
        fun onDvrMetadataReceived(stream: AdStreamManager, dvrBuffer: DvrBufferInfo)
        fun onMetadataChanged(stream: AdStreamManager, metadataItem: AdPlayer.MetadataItem)
    }

    /**
     * Prefix that marks interactivity metadata; each piece of a split value starts with it.
     */
    private var interactivityString = "adwData="
    /**
     * Joins the pieces of one interactivity value across onMetadata calls; it holds the prefix
     * once, then the stripped pieces, and is emptied after a complete value is delivered.
     */
    private var partialMetadataContent: StringBuilder = StringBuilder()
    /**
     * Uptime of the first incomplete piece, so the joined value is delivered with the time its
     * first piece arrived; null when nothing is pending.
     */
    private var partialMetadataTimestamp: Long? = null
    private var adBreakManager: AdBreakManager? = null

    /**
     * Weak references, so registering here does not keep a listener alive.
     */
    private var listenerList: MutableList<WeakReference<Listener>> = mutableListOf()
    /**
     * init registers playerListener and the hints on this instance only.
     */
    private var player: AdPlayer = settings?.adPlayerInstance ?: DefaultAdPlayer()
    private var latestUri: Uri? = null

    /**
     * True while a media file from playMediaFile plays; it suppresses metadata, timeout
     * bookkeeping and most listener calls, and makes onEnded close the break.
     */
    private var playingExtendedAd = false

    /**
     * Makes onPlay call onFirstChunkPlay once per playback; set back to true by onEnded and stop.
     */
    private var firstChunkPending = true

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Remaining milliseconds before the break closes by itself, or -1 when none is set. A negative
     * delay given to postDelayed makes the task run at once, and then adBreakFinished does nothing
     * if no break is open.
     */
    private var adBreakTimeoutMs = -1L
    /**
     * Uptime at which the current countdown was started. Example: 30000 ms is posted at uptime
     * 1000 and playback stalls at 11000, leaving 30000 - 10000 = 20000 ms to re-post.
     */
    private var pausedAt = 0L
    private val adBreakTimeoutTask = Runnable {
        adBreakFinished()
    }
    private val playerListener = object : AdPlayer.Listener {
        // Resetting here lets the next playback trigger onFirstChunkPlay again.
        override fun onEnded() {
            firstChunkPending = true
            UtilsPhone.runIfOnMainThread {
                if (!playingExtendedAd) {
                    latestUri?.let { uri ->
                        for (listener in listenerList) {
                            listener.get()?.apply {
                                didFinishPlayingUrl(this@AdStreamManager, uri)
                            }
                        }
                    }
                } else {
                    // The extended ad ended, so the ad break is closed
                    adBreakFinished()
                }
            }
        }

        // Metadata during an extended ad is dropped entirely.
        override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
            if (!playingExtendedAd) {
                UtilsPhone.runIfOnMainThread {
                    var modifiedMetadataList = metadataList.toMutableList()

                    // Only the first item with the prefix is joined; other items pass through
                    // unchanged.
                    val metadata =
                        metadataList.firstOrNull { it.value.startsWith(interactivityString) }

                    if (metadata != null) {
                        metadata.also { value ->
                            if (partialMetadataContent.isEmpty()) {
                                partialMetadataContent.append(interactivityString)
                            }
                            // Example: "adwData='a=1,b'" then "adwData='2,'" leave
                            // "adwData=a=1,b2," in the buffer, because outer single quotes are
                            // trimmed from each piece.
                            partialMetadataContent.append(
                                (value.value.substring(
                                    interactivityString.length
                                )).trim('\'')
                            )

                            // The first piece above ends in "b", so it is held back; the second
                            // ends in "," and completes the value.
                            if (isMetadataComplete(metadata)) {
                                // The raw piece is swapped for a synthetic "title" item that holds
                                // the joined value, appended at the end of the list.
                                modifiedMetadataList.remove(metadata)
                                modifiedMetadataList.add(
                                    AdPlayer.MetadataItem(
                                        key = "title",
                                        value = partialMetadataContent.toString()
                                    )
                                )

                                // reset the partial content
                                partialMetadataContent.setLength(0)

                            } else {
                                // While the value is incomplete, nothing from this batch is
                                // forwarded, including its other items.
                                if (partialMetadataTimestamp == null) partialMetadataTimestamp = SystemClock.uptimeMillis()
                                return@runIfOnMainThread
                            }
                        }
                    }

                    // Uses the first piece's time when the value was joined across calls,
                    // otherwise the current uptime.
                    onMetadataFromPlayer(
                        modifiedMetadataList,
                        partialMetadataTimestamp ?: SystemClock.uptimeMillis()
                    )

                    // Listeners get only the first item of the list. When the batch had other
                    // items, that may not be the joined title. An empty batch notifies no one.
                    for (listener in listenerList) {
                        if (modifiedMetadataList.isNotEmpty()) {
                            listener.get()?.apply {
                                onMetadataChanged(this@AdStreamManager, modifiedMetadataList[0])
                            }
                        }
                    }

                    // Cleared for the next value. This line runs only when the batch was
                    // forwarded.
                    partialMetadataTimestamp = null
                }
            }
        }

        // Works only when the player reports isBufferingWhilePaused as true; null counts as false,
        // and then listeners are not told of the pause either. The pending timeout is cancelled
        // and the time run since pausedAt is subtracted from the remainder.
        override fun onPause() {
            UtilsPhone.runIfOnMainThread {
                if (!playingExtendedAd && player.isBufferingWhilePaused == true) {
                    mainHandler.removeCallbacks(adBreakTimeoutTask)
                    adBreakTimeoutMs -= (SystemClock.uptimeMillis() - pausedAt)
                    latestUri?.let { uri ->
                        for (listener in listenerList) {
                            listener.get()?.apply {
                                didPausePlayingUrl(this@AdStreamManager, uri)
                            }
                        }
                    }
                }
            }
        }

        // Restarts the countdown with whatever remains and clears any pending timeout first, so
        // the old deadline is not kept as well.
        override fun onResume() {
            UtilsPhone.runIfOnMainThread {
                if (!playingExtendedAd && player.isBufferingWhilePaused == true) {
                    pausedAt = SystemClock.uptimeMillis()
                    if (mainHandler.hasMessages(0)) {
                        mainHandler.removeCallbacks(adBreakTimeoutTask)
                    }
                    mainHandler.postDelayed(adBreakTimeoutTask, adBreakTimeoutMs)

                    latestUri?.let { uri ->
                        for (listener in listenerList) {
                            listener.get()?.apply {
                                didResumePlayingUrl(this@AdStreamManager, uri)
                            }
                        }
                    }
                }
            }
        }

        // Errors reach listeners even during an extended ad, wrapped in a Kotlin Error.
        override fun onError(error: String) {
            UtilsPhone.runIfOnMainThread {
                for (listener in listenerList) {
                    listener.get()?.apply { onError(this@AdStreamManager, Error(error)) }
                }
            }
        }

        // Stalls the timeout the same way onPause does, without a listener call.
        override fun onBuffering() {
            UtilsPhone.runIfOnMainThread {
                if (!playingExtendedAd && player.isBufferingWhilePaused == true) {
                    mainHandler.removeCallbacks(adBreakTimeoutTask)
                    adBreakTimeoutMs -= (SystemClock.uptimeMillis() - pausedAt)
                }
            }
        }

        // Restarts the countdown like onResume, without a listener call.
        override fun onBufferingFinished() {
            UtilsPhone.runIfOnMainThread {
                if (!playingExtendedAd && player.isBufferingWhilePaused == true) {
                    pausedAt = SystemClock.uptimeMillis()
                    if (mainHandler.hasMessages(0)) {
                        mainHandler.removeCallbacks(adBreakTimeoutTask)
                    }
                    mainHandler.postDelayed(adBreakTimeoutTask, adBreakTimeoutMs)
                }
            }
        }

        // Same timeout accounting as onBuffering.
        override fun onLoading(index: Int?) {
            UtilsPhone.runIfOnMainThread {
                if (!playingExtendedAd && player.isBufferingWhilePaused == true) {
                    mainHandler.removeCallbacks(adBreakTimeoutTask)
                    adBreakTimeoutMs -= (SystemClock.uptimeMillis() - pausedAt)
                }
            }
        }

        // Same restart as onBufferingFinished.
        override fun onLoadingFinished(index: Int?) {
            UtilsPhone.runIfOnMainThread {
                if (!playingExtendedAd && player.isBufferingWhilePaused == true) {
                    pausedAt = SystemClock.uptimeMillis()
                    if (mainHandler.hasMessages(0)) {
                        mainHandler.removeCallbacks(adBreakTimeoutTask)
                    }
                    mainHandler.postDelayed(adBreakTimeoutTask, adBreakTimeoutMs)
                }
            }
        }

        // Runs directly on the calling thread, unlike the other callbacks.
        override fun onPlay() {
            if (firstChunkPending) {
                onFirstChunkPlay()
                firstChunkPending = false
            }
        }

        override fun onSeekToTrackEnd(index: Int) {}
    }

    /**
     * Asset caching is always hinted off. Enqueueing follows settings and is off when settings are
     * absent.
     */
    init {
        player.setEnqueueEnabledHint(settings?.enqueueEnabled ?: false)
        player.setCacheAssetsHint(false)
        player.addListener(playerListener)
    }

    /**
     * Can be called again while a break is open; later calls reuse the manager, add more ads and
     * re-arm the timeout.
     */
    fun adBreakDetected(
        adBreakString: String?,
        itemId: String?,
        timeOffset: Double,
        playHeadInMicro: Long
    ) {
        // The timeout is the converted offset minus this derived clock. Example: if timeOffset
        // converts to 60000 and uptime is 50000 with playHeadInMicro 20000, the timeout is 60000 -
        // 30000 = 30000 ms.
        val calculatedClockTimeNow = SystemClock.uptimeMillis() - playHeadInMicro
        adBreakTimeoutMs = (timeOffset.toMillisecondsTimestamp() - calculatedClockTimeNow)

        // Listeners, analytics and ModuleManager hear of a break only when its manager is first
        // created.
        if (adBreakManager == null) {
            adBreakManager = AdBreakManager().apply {
                videoViewId = this@AdStreamManager.settings?.videoViewId
            }
            adBreakManager?.also {
                for (listener in listenerList) {
                    listener.get()?.apply { adBreakStarted(this@AdStreamManager, it) }
                }

                // analytics param
                val map = mutableMapOf<String, Any>().apply {
                    // A fresh manager may have no ad at currentAdIndex, so the analytics item
                    // falls back to null.
                    val item: AdDataForModules? = adBreakManager?.let { manager ->
                        if (manager.currentAdIndex in manager.adDataList.indices) {
                            manager.adDataList[manager.currentAdIndex]
                        } else {
                            null
                        }
                    }
                    putAll(adEventParams(adBreakManager, item, null))

                }

                val analyticsEvent =
                    AnalyticsEvent(
                        name = "ad-stream-manager-ad-break-started",
                        category = "ADREN",
                        level = AnalyticsCollector.Level.INFO,
                        params =  map,
                        custom = adBreakManager?.analyticsLifecycle?.customData?.params?.copyParams(),
                    )

                AdSDK.analytics?.log(event = analyticsEvent)


                ModuleManager.adBaseManagerCreatedWith(adBaseManager = it)

                // init the ad break manager.
                adBreakManager?.apply {
                    // Initialization with the player comes after ModuleManager has been told about
                    // the manager.
                    initialize(adPlayer = this@AdStreamManager.player)
                }
            }
        }

        // Replaces any earlier timeout, so only the latest detection's deadline stands.
        if (adBreakManager != null) {
            pausedAt = SystemClock.uptimeMillis()
            mainHandler.removeCallbacks(adBreakTimeoutTask)
            mainHandler.postDelayed(adBreakTimeoutTask, adBreakTimeoutMs)
        }

        getAdFromUrl(adBreakString, itemId, timeOffset, playHeadInMicro)
    }

    /**
     * Does nothing when no break is open. It is reached from the timeout task, from onEnded after
     * an extended ad, and from stop.
     */
    fun adBreakFinished() {
        adBreakManager?.let { adBreakManager ->
            mainHandler.removeCallbacks(adBreakTimeoutTask)
            adBreakManager.finish()
            listenerList.forEach {
                it.get()?.apply {
                    adBreakEnded(this@AdStreamManager, adBreakManager)
                }
            }

            // analytics param
            val map = mutableMapOf<String, Any>().apply {
                val item: AdDataForModules? = adBreakManager?.let { manager ->
                    if (manager.currentAdIndex in manager.adDataList.indices) {
                        manager.adDataList[manager.currentAdIndex]
                    } else {
                        null
                    }
                }
                putAll(adEventParams(adBreakManager, item, null))
            }

            val event =
                AnalyticsEvent(
                    name = "ad-stream-manager-ad-break-ended",
                    category = "ADREN",
                    level = AnalyticsCollector.Level.INFO,
                    params =  map,
                    custom = adBreakManager.analyticsLifecycle?.customData?.params?.copyParams(),
                )

            AdSDK.analytics?.log(event = event)


            // Cleared last so listeners and analytics still see the manager; the next detection
            // then creates a new one.
            this@AdStreamManager.adBreakManager = null
        }
    }

    /**
     * Ignored when no break is open. The HTML is stored by ad id even if that ad has not arrived
     * yet. An ad already present gets it attached, and an AdUpdated event is sent.
     */
    fun companionDetected(adId: String, htmlData: String) {
        val adBreakManager = adBreakManager ?: return
        adBreakManager.companions[adId] = htmlData
        val adOrNull = adBreakManager.adDataList.firstOrNull { it.id == adId }
        adOrNull?.also { adIfExists ->
            adIfExists.addAdCompanion(companionHtml = htmlData)
            adBreakManager.notifyEvent(AdManagerEvent(AdEvent.Type.State.AdUpdated, adIfExists, null))
        }
    }

    /**
     * Either starts a fetch from adString or, when there is no URL or the fetch cannot be started,
     * adds a placeholder ad with an empty linear creative.
     */
    internal fun getAdFromUrl(
        adString: String?,
        id: String?,
        timeOffset: Double,
        playHeadInMicro: Long
    ) {
        // Placeholder ad with an empty linear creative and empty companion ads
        val ad = AdDataImpl(
            id = null,
            inline = Ad(
                inLine = InLine(
                    creatives = mutableListOf(
                        Creative(
                            linear = Linear(),
                            companionAds = CompanionAds(companionList = mutableListOf())
                        )
                    )
                )
            ),
            wrappers = emptyList()
        )

        // If the player is configured with an Ad-URL make a request.
        adString?.let {
            try {
                // The request is made inside this callback, so the try only covers exceptions
                // thrown before getAdvertisingSettings returns.
                AdvertisementSettings.getAdvertisingSettings { advertisingID, isAdTrackingLimited ->
                    val rnd = UUID.randomUUID().toString()

                    // A new random value per request, plus the advertising ID and the
                    // limited-tracking flag, for macro expansion.
                    val macroContext =
                        MacroContext(
                            rnd = rnd,
                            appBundle = advertisingID,
                            isLmtEnabled = isAdTrackingLimited,
                        )

                    adBreakManager?.macroContext = macroContext

                    val adRequest =
                        AdRequest.Builder()
                            .withUrlString(adString)
                            .withAnalyticsCustomData(adBreakManager?.analyticsCustomData)
                            .build()
                    // The request's lifecycle replaces the manager's, so later break analytics use
                    // it.
                    adBreakManager?.analyticsLifecycle = adRequest.analyticsLifecycle
                    // adBreakManager is read when the ads arrive. If the break has finished by
                    // then, the ads are dropped, and a null list adds nothing.
                    AdRequestConnection(adRequest).requestAdsList(macroContext) { adsList, _, _, _ ->
                        adsList?.forEach { adData ->
                            adBreakManager?.addAd(adData, timeOffset, playHeadInMicro, false)
                        }
                    }
                }
                // Skips the placeholder once the fetch has been started.
                return
            } catch (e: Exception) {
                val description = e.message ?: "unknown"

                val map = mutableMapOf<String, Any>().apply {
                    put("error", SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString())
                    // Messages are cut to 200 characters.
                    put("errorMessage", description.take(200))
                }

                val analyticsEvent = AnalyticsEvent(
                    category = "ADREN",
                    name = "ad-stream-manager-load-ad-error",
                    level = AnalyticsCollector.Level.ERROR,
                    params = map,
                )
                AdSDK.analytics?.log(event = analyticsEvent)
            }
        }

        // No ad URL, or the request could not be started: add the placeholder ad
        ad.id = id
        // The placeholder takes the item id, and a lifecycle is created when the manager has none.
        adBreakManager?.apply {
            if (analyticsLifecycle == null) {
                analyticsLifecycle =
                    AnalyticsLifecycle(analyticsCustomData = analyticsCustomData)
            }
        }
        adBreakManager?.addAd(ad, timeOffset, playHeadInMicro, false)
    }

    /**
     * Gets each forwarded batch after joining, with the uptime described at
     * partialMetadataTimestamp.
     */
    abstract fun onMetadataFromPlayer(
        metadataList: List<AdPlayer.MetadataItem>,
        timeStamp: Long
    )

    /**
     * Hook for the first onPlay after construction, onEnded or stop.
     */
    open fun onFirstChunkPlay() {}
    /**
     * Complete when the value, with outer single quotes trimmed, ends in a comma; null counts as
     * complete. The value always starts with the prefix, so the trimmed text is never empty.
     */
    private fun isMetadataComplete(metadataItem: AdPlayer.MetadataItem?): Boolean {
        return if (metadataItem != null) {
            val trimmed = metadataItem.value.trim('\'')
            trimmed.last() == ','
        } else true
    }

    /**
     * Logs a PLAYBACK_ERROR analytics event with the message cut to 200 characters.
     */
    internal fun logPlayError(error: String) {
        val map = mutableMapOf<String, Any>().apply {
            put("error", SDKError.SDKErrorCode.PLAYBACK_ERROR.rawValue.toString())
            put("errorMessage", error.take(200))
        }

        val analyticsEvent = AnalyticsEvent(
            category = "ADREN",
            name = "ad-stream-manager-play-error",
            level = AnalyticsCollector.Level.ERROR,
            params = map,
        )
        AdSDK.analytics?.log(event = analyticsEvent)
    }

    open fun play(url: String) {
        try {
            if (Patterns.WEB_URL.matcher(url).matches() || url.startsWith("rawresource://")) {
                val uri = Uri.parse(url)
                playUri(uri, false)
            }
        } catch (e: Exception) {
            logPlayError(e.message ?: "unknown")
        }
    }

    /**
     * The mode is set before loading so callbacks from this playback see it. latestUri is updated
     * in both modes, but willStartPlayingUrl is sent only for normal playback.
     */
    fun playUri(uri: Uri, isExtendedAd: Boolean) {
        try {
            playingExtendedAd = isExtendedAd
            val uriString = uri.toString()
            player.enqueue(uriString, 0)
            player.load(uriString)

            if (!isExtendedAd) {
                listenerList.forEach {
                    it.get()
                        ?.apply { willStartPlayingUrl(this@AdStreamManager, url = uri) }
                }
            }

            latestUri = uri
            player.play()
        } catch (e: Exception) {
            logPlayError(e.message ?: "unknown")
        }
    }

    /**
     * Clears the timeout and its accounting and resets the player before checking the URL, so a
     * false return still leaves the player reset. On success the ad is added with no offset or
     * playhead, and the true flag passed to addAd.
     */
    internal fun playMediaFile(ad: AdDataForModules): Boolean {
        mainHandler.removeCallbacks(adBreakTimeoutTask)
        pausedAt = 0
        adBreakTimeoutMs = -1L
        player.reset()
        val mediaFile = ad.mediaUrlString ?: return false
        try {
            if (!Patterns.WEB_URL.matcher(mediaFile).matches() && !mediaFile.startsWith("rawresource://")) return false
            playingExtendedAd = true
            player.enqueue(mediaFile, 0)
            player.load(mediaFile)
            player.play()
            adBreakManager?.addAd(ad, null, null, true)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * A break stays open while an extended ad is playing.
     */
    open fun stop() {
        firstChunkPending = true
        if (!playingExtendedAd) adBreakFinished()
        player.reset()
    }

    /**
     * Listener notification follows from the player's onPause callback.
     */
    fun pause() {
        player.pause()
    }

    fun resume() {
        player.play()
    }

    /**
     * Drops entries whose listener has been collected.
     */
    fun removeClearedListeners() {
        listenerList.removeAll { it.get() == null }
    }

    /**
     * Equality-based check, so the same listener is never held twice.
     */
    fun addListener(listener: Listener) {
        removeClearedListeners()
        if (listenerList.none { it.get() == listener }) listenerList.add(WeakReference(listener))
    }

    /**
     * Removes the first match only; addListener prevents duplicates.
     */
    fun removeListener(listener: Listener) {
        removeClearedListeners()
        val iterator = listenerList.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == listener) {
                iterator.remove()
                break
            }
        }
    }

    /**
     * Returns the same manager as getAdBreakManager.
     */
    internal fun getCurrentAdBaseManager(): AdBaseManager? {
        return adBreakManager
    }

    /**
     * Has no effect when no break is open or no ad has this id.
     */
    fun markCompanionOnAd(adId: String) {
        val adBreakManager = adBreakManager ?: return
        adBreakManager.adDataList.firstOrNull { it.id == adId }?.setHasCompanion(true)
    }

    internal fun getAdBreakManager() = adBreakManager

    /**
     * Replaces the manager without finishing the old one or changing the timeout.
     */
    internal fun setAdBreakManager(adBreakManager: AdBreakManager?) {
        this.adBreakManager = adBreakManager
    }

    fun isPlayingExtendedAd() = playingExtendedAd

    fun setPlayingExtendedAd(playingExtendedAd: Boolean) {
        this.playingExtendedAd = playingExtendedAd
    }

    fun setLatestUri(uri: Uri?) {
        latestUri = uri
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getListenerList() = listenerList

    /**
     * Later addListener and removeListener calls change the list passed here.
     */
    fun setListenerList(dest: MutableList<WeakReference<Listener>>) {
        listenerList = dest
    }

    fun getPlayer() = player

    /**
     * Neither registers playerListener nor applies the init hints to the new player.
     */
    fun setPlayer(player: AdPlayer) {
        this.player = player
    }

    fun getLatestUri() = latestUri

    /**
     * Exposes the callback object that init registered on the first player.
     */
    fun getPlayerListener(): AdPlayer.Listener = playerListener

    fun getSettings() = settings
}
