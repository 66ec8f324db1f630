package com.ad.core.adBreakManager

import admanager.AdManagerEvent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.internal.ImpressionsAndTrackingsReporting
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.macro.MacroContext
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleManager
import com.ad.core.utils.common.extension.toMillisecondsTimestamp
import com.ad.core.utils.phone.UtilsPhone
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsLifecycle
import java.lang.ref.WeakReference

/**
 * The ads of a stream's ad break. The ads added play in the stream one after another, each from its time on:
 * its impression, start, quartiles and progress offsets are reported as it plays, and its end when the next
 * ad starts or the break finishes.
 */
class AdBreakManager : AdBaseManagerForModules {

    override var adPlayer: AdPlayer? = null
        private set
    override var macroContext: MacroContext? = null
    override var analyticsLifecycle: AnalyticsLifecycle? = null
    var analyticsCustomData: AnalyticsLifecycle.CustomData? = null
    override var videoViewId: Int? = null
    override var adBaseManagerAdapter: WeakReference<AdBaseManagerForModules.AdBaseManagerAdapter>? = null

    val adDataList = mutableListOf<AdDataForModules>()
    val adStates = mutableListOf<AdEvent.Type.State>()

    /** The index of the ad that plays; -1 before the first. */
    var currentAdIndex = -1
        private set

    /** The companions detected in the stream, by ad id. */
    val companions = mutableMapOf<String, String>()

    private var breakEndUptime: Long? = null

    /** When the last ad added ends; an ad without a duration ends when the next one starts. */
    private var lastAdEndUptime: Long? = null

    /** In seconds. */
    val remainingAdBreakTime: Double?
        get() = breakEndUptime?.let { maxOf(0L, it - SystemClock.uptimeMillis()) / 1000.0 }

    private val reporting = ImpressionsAndTrackingsReporting()
    private val handler = Handler(Looper.getMainLooper())

    private val currentAd get() = adDataList.getOrNull(currentAdIndex)?.takeIf { adStates[currentAdIndex] != AdEvent.Type.State.Completed }

    private val playerListener = object : AdPlayer.Listener {
        override fun onPause() = changeState(AdEvent.Type.State.DidPausePlaying)

        override fun onResume() = changeState(AdEvent.Type.State.DidResumePlaying)

        override fun onError(error: String) {
            val ad = currentAd ?: return
            reporting.reportErrors(this@AdBreakManager, ad, null, true)
            notifyEvent(AdManagerEvent(UtilsPhone.getErrorEventTypeFromPlayer(adPlayer), ad, Error(error)))
        }
    }

    /** Keeps the stream's player, whose pauses and errors concern the ads, and tells the modules. */
    fun initialize(adPlayer: AdPlayer) {
        this.adPlayer = adPlayer
        adPlayer.addListener(playerListener)
        notifyEvent(AdManagerEvent(AdEvent.Type.State.FirstAdWillInitialize, null, null))
    }

    /**
     * Adds [ad], which starts playing at [playHeadInMicro] (uptime, in milliseconds; now when null), in a break
     * of [timeOffset] seconds, or when the ads added before it have ended. An extended ad starts at once.
     */
    fun addAd(ad: AdDataForModules, timeOffset: Double?, playHeadInMicro: Long?, isExtendedAd: Boolean) {
        val start = playHeadInMicro ?: SystemClock.uptimeMillis()
        if (!isExtendedAd && timeOffset != null) breakEndUptime = start + timeOffset.toMillisecondsTimestamp()
        val begin = if (isExtendedAd) start else maxOf(start, lastAdEndUptime ?: start)
        lastAdEndUptime = begin + (ad.duration ?: 0.0).toMillisecondsTimestamp()
        if (begin > SystemClock.uptimeMillis()) handler.postAtTime({ startAd(ad, timeOffset, begin) }, begin)
        else startAd(ad, timeOffset, begin)
    }

    /** Completes the ad before [ad], then plays [ad] from [start]. */
    private fun startAd(ad: AdDataForModules, timeOffset: Double?, start: Long) {
        completeCurrentAd()
        adDataList.add(ad)
        adStates.add(AdEvent.Type.State.Initialized)
        currentAdIndex = adDataList.lastIndex
        notifyEvent(AdManagerEvent(AdEvent.Type.Other.AdAdded, ad, null))
        reporting.reportImpressions(this, ad, true)
        changeState(AdEvent.Type.State.DidStartPlaying)

        val duration = ad.duration ?: timeOffset ?: return
        val fractions = mutableMapOf<AdEvent.Type.Position, Double>(
            AdEvent.Type.Position.FirstQuartile to 0.25, AdEvent.Type.Position.Midpoint to 0.5, AdEvent.Type.Position.ThirdQuartile to 0.75)
        ad.trackingEvents(Tracking.EventType.PROGRESS, Tracking.MetricType.LINEAR_AD_METRIC).forEach {
            val fraction = when (val offset = it.offsetType()) {
                is Tracking.OffsetType.Time -> offset.value / duration
                is Tracking.OffsetType.Percent -> offset.value / 100.0
                null -> return@forEach
            }
            fractions[AdEvent.Type.Position.Progress(fraction)] = fraction
        }
        fractions.forEach { (position, fraction) ->
            handler.postAtTime({ reachPosition(ad, duration, position) }, ad, start + (duration * fraction).toMillisecondsTimestamp())
        }
    }

    /** Completes the ad that plays and ends the break; the ads still waiting are dropped. */
    fun finish() {
        completeCurrentAd()
        handler.removeCallbacksAndMessages(null)
        notifyEvent(AdManagerEvent(AdEvent.Type.State.AllAdsCompleted, null, null))
        adPlayer?.removeListener(playerListener)
        reporting.cleanup()
    }

    /** Hands [event] to the modules. */
    fun notifyEvent(event: AdManagerEvent) {
        ModuleManager.notify(ModuleEvent(event.type, this, event.ad as? AdDataForModules, event.error))
    }

    private fun reachPosition(ad: AdDataForModules, duration: Double, position: AdEvent.Type.Position) {
        if (currentAd !== ad) return
        reporting.reportTrackings(this, ad, duration, position, true)
        notifyEvent(AdManagerEvent(position, ad, null))
    }

    private fun changeState(state: AdEvent.Type.State) {
        val ad = currentAd ?: return
        adStates[currentAdIndex] = state
        reporting.reportTrackings(this, ad, ad.duration ?: 0.0, state, true)
        notifyEvent(AdManagerEvent(state, ad, null))
    }

    private fun completeCurrentAd() {
        val ad = currentAd ?: return
        handler.removeCallbacksAndMessages(ad)
        reachPosition(ad, ad.duration ?: 0.0, AdEvent.Type.Position.Complete)
        adStates[currentAdIndex] = AdEvent.Type.State.Completed
        notifyEvent(AdManagerEvent(AdEvent.Type.State.DidFinishPlaying, ad, null))
    }
}
