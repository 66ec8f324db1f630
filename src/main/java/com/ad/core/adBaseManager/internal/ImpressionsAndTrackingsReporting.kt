/*
 * Sends the reporting pings for an ad's impressions, errors, clicks, no-ad responses and tracking
 * events. Most report methods follow the same pattern: when shouldFire is true they fire the ad's
 * own URLs, they log an "ADREP" analytics event, and they fire any extra URLs from the manager's
 * adapter whenever get() on that reference returns an object. Impressions are deduplicated per ad
 * through a list that lasts until cleanup clears it. Most URLs have their macros expanded against
 * the manager, while error and no-ad URLs use a MacroContext that carries a VAST error code.
 * Logging is skipped when AdSDK.analytics is null.
 */
package com.ad.core.adBaseManager.internal

import maputils.copyParams

import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.macro.MacroContext
import com.ad.core.macro.UrlEventDispatcher
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.AdDataForModules
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.macro.VASTErrorCode

import adevents.adEventParams

internal class ImpressionsAndTrackingsReporting {

    // region Properties
    internal val adsWithImpressionsFired: MutableList<AdDataForModules> = mutableListOf()
    // endregion

    // region Impressions
    internal fun reportImpressions(adBaseManagerForModules: AdBaseManagerForModules, ad: AdDataForModules, shouldFire: Boolean) {
        // The ad is recorded before anything fires, so a call with shouldFire false still marks
        // the impression as reported, and a later call with shouldFire true will not fire it.
        if (!adsWithImpressionsFired.contains(ad)) {
            adsWithImpressionsFired.add(ad)

            if (shouldFire) {
                // One fire-impression event is logged per impression URL. For example, an ad with
                // three impressions fires three URLs and logs three fire-impression events, but
                // only one trigger-impression event.
                ad.impressions().forEach { impression ->
                    fireUrl(impression.value, adBaseManagerForModules)
                    val params = mutableMapOf<String, Any?>()
                    params.putAll(adEventParams(adBaseManagerForModules, ad, null))
                    val level = AnalyticsCollector.Level.INFO
                    val customParams = adBaseManagerForModules.analyticsLifecycle?.customData?.params?.copyParams()
                    AdSDK.analytics?.log(AnalyticsEvent("fire-impression", "ADREP", level, params, customParams))
                }
            }


            // trigger-impression is logged once per ad on its first call, whether or not
            // shouldFire is true.
            val info = mutableMapOf<String, Any?>()
            info.putAll(adEventParams(adBaseManagerForModules, ad, null))

            val level = AnalyticsCollector.Level.INFO
            val customParams = adBaseManagerForModules.analyticsLifecycle?.customData?.params?.copyParams()
            AdSDK.analytics?.log(AnalyticsEvent("trigger-impression", "ADREP", level, info, customParams))
            // Adapter impression URLs fire after the ad's own URLs and do not depend on
            // shouldFire. A null adapter or a null list fires nothing.
            adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
                it.urlsForImpression(adBaseManagerForModules, ad)?.forEach { urlString ->
                    fireUrl(urlString, adBaseManagerForModules)
                }
            }
        }
    }
    // endregion

    // region Errors
    internal fun reportErrors(adBaseManagerForModules: AdBaseManagerForModules, ad: AdDataForModules, vastErrorCode: VASTErrorCode?, shouldFire: Boolean) {
        // A missing code falls back to GENERAL_LINEAR_ERROR, so the ad's error URLs and the
        // adapter lookup both expand macros with a concrete code.
        val vastErrorCodeOrDefault = vastErrorCode ?: VASTErrorCode.GENERAL_LINEAR_ERROR
        // Error URLs expand macros from this context and not from the manager, unlike fireUrl.
        val macroContext = MacroContext(errorCode = vastErrorCodeOrDefault)
        if (shouldFire) {
            // Errors are not deduplicated, so each call fires every error URL and logs fire-error
            // again.
            ad.errorUrlStrings.forEach { urlString ->
                UrlEventDispatcher.fireWithMacroExpansion(urlString, macroContext, null)

                val params = mutableMapOf<String, Any?>()
                params.putAll(adEventParams(adBaseManagerForModules, ad, null))
                val level = AnalyticsCollector.Level.INFO
                val customParams = adBaseManagerForModules.analyticsLifecycle?.customData?.params?.copyParams()
                AdSDK.analytics?.log(AnalyticsEvent("fire-error", "ADREP", level, params, customParams))
            }
        }

        // Adapter error URLs are looked up with the defaulted code and fire even when shouldFire
        // is false.
        adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
            it.urlsForError(vastErrorCodeOrDefault, adBaseManagerForModules, ad)?.forEach { urlString ->
                UrlEventDispatcher.fireWithMacroExpansion(urlString, macroContext, null)
            }
        }
    }
    // endregion

    // region Click
    internal fun reportCompanionClickUrls(adBaseManagerForModules: AdBaseManagerForModules, ad: AdDataForModules) {
        // Click reporting uses only URLs from the adapter: nothing is taken from the ad and no
        // analytics event is logged.
        adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
            it.urlsForCompanionClickTracking(adBaseManagerForModules, ad)
        }?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    internal fun reportVideoClickUrls(adBaseManagerForModules: AdBaseManagerForModules, ad: AdDataForModules) {
        adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
            it.urlsForVideoClickTracking(adBaseManagerForModules, ad)
        }?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }
    // endregion

    // region NoAd
    internal fun reportEmptyAdUrl(adBaseManagerForModules: AdBaseManagerForModules) {
        // Only adapter URLs fire here, each expanded with the NO_VAST_RESPONSE_AFTER_WRAPPER code,
        // and no fire-no-ad event is logged.
        adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
            it.urlsForNoAd(adBaseManagerForModules, "")
        }?.forEach { urlString ->
            UrlEventDispatcher.fireWithMacroExpansion(
                    urlString,
                    MacroContext(errorCode = VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER),
                    null
                )
        }
    }

    internal fun reportNoAdUrl(adBaseManagerForModules: AdBaseManagerForModules, urlString: String) {
        // The given URL fires as it stands, with no macro expansion, and fire-no-ad is logged.
        // Unlike reportNoAdUrls, no adapter URLs are fired.
        UrlEventDispatcher.fireWithoutMacroExpansion(urlString, null)
        reportNoAdEvent(adBaseManagerForModules, urlString)
    }

    internal fun reportNoAdUrls(adBaseManagerForModules: AdBaseManagerForModules, urlString: String, shouldFire: Boolean) {
        if (shouldFire) {
            UrlEventDispatcher.fireWithoutMacroExpansion(urlString, null)
            reportNoAdEvent(adBaseManagerForModules, urlString)
        }

        // The adapter receives the original URL, and its results fire with
        // NO_VAST_RESPONSE_AFTER_WRAPPER expansion even when shouldFire is false.
        adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
            it.urlsForNoAd(adBaseManagerForModules, urlString)
        }?.forEach { string ->
            UrlEventDispatcher.fireWithMacroExpansion(
                    string,
                    MacroContext(errorCode = VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER),
                    null
                )
        }
    }
    // endregion

    // region Trackings
    internal fun reportTrackings(adBaseManagerForModules: AdBaseManagerForModules, ad: AdDataForModules, adDuration: Double, position: AdEvent.Type.Position, shouldFire: Boolean) {
        val eventType = position.toTrackingEvent()

        if (shouldFire) {
            val trackingEvents = ad.trackingEvents(eventType, Tracking.MetricType.LINEAR_AD_METRIC)

            // For a Progress position, only trackings whose offset fraction equals the position
            // under == are kept. For example, a Time offset of 15 with adDuration 60 gives 0.25,
            // and a Percent offset of 25 also gives 0.25; both match position 0.25. When
            // adDuration is zero or negative, every Time offset is dropped, and a null offset
            // never matches.
            val trackingEventsForCurrentPosition = when (position) {
                is AdEvent.Type.Position.Progress -> {
                    trackingEvents.filter {
                        when (val offset = it.offsetType()) {
                            is Tracking.OffsetType.Time -> if (adDuration > 0) {
                                offset.value / adDuration == position.position
                            } else false

                            is Tracking.OffsetType.Percent -> offset.value / 100.0 == position.position
                            null -> false
                        }
                    }
                }

                else -> trackingEvents
            }

            // Each tracking URL is fired first and then logged as fire-tracking with that
            // tracking's event name.
            trackingEventsForCurrentPosition.forEach { tracking ->
                fireUrl(tracking.value, adBaseManagerForModules)
                reportTrackingEvent(adBaseManagerForModules, ad, tracking.event)
            }
        }

        // trigger-vast-event is logged even when shouldFire is false or no tracking matched the
        // position.
        reportVastEvent(adBaseManagerForModules, ad, eventType, Tracking.MetricType.LINEAR_AD_METRIC)

        // Adapter URLs are looked up by event type alone, so the position offset filter above does
        // not apply to them.
        adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
            it.urlsForTracking(eventType, adBaseManagerForModules, ad)
        }?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }

    internal fun reportTrackings(adBaseManagerForModules: AdBaseManagerForModules, ad: AdDataForModules, adDuration: Double, state: AdEvent.Type.State, shouldFire: Boolean) {
        val eventType = state.toTrackingEvent()

        // A state with no tracking event mapping makes the whole call a no-op: nothing fires and
        // nothing is logged.
        if (eventType != null) {
            if (shouldFire) {
                val trackingEvents = ad.trackingEvents(eventType, Tracking.MetricType.LINEAR_AD_METRIC)

                trackingEvents.forEach { tracking ->
                    fireUrl(tracking.value, adBaseManagerForModules)
                    reportTrackingEvent(adBaseManagerForModules, ad, tracking.event)
                }
            }

            reportVastEvent(adBaseManagerForModules, ad, eventType, Tracking.MetricType.LINEAR_AD_METRIC)

            adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
                it.urlsForTracking(eventType, adBaseManagerForModules, ad)
            }?.forEach { urlString ->
                fireUrl(urlString, adBaseManagerForModules)
            }
        }
    }

    /**
     * The metric type is used for the ad lookup and the analytics event, but the adapter lookup
     * takes only the event type.
     */
    internal fun reportTrackings(adBaseManagerForModules: AdBaseManagerForModules, ad: AdDataForModules, adDuration: Double, eventType: Tracking.EventType, metricType: Tracking.MetricType, shouldFire: Boolean) {
        if (shouldFire) {
            val trackingEvents = ad.trackingEvents(eventType, metricType)

            trackingEvents.forEach { tracking ->
                fireUrl(tracking.value, adBaseManagerForModules)
                reportTrackingEvent(adBaseManagerForModules, ad, tracking.event)
            }
        }

        reportVastEvent(adBaseManagerForModules, ad, eventType, metricType)

        adBaseManagerForModules.adBaseManagerAdapter?.get()?.let {
            it.urlsForTracking(eventType, adBaseManagerForModules, ad)
        }?.forEach { urlString ->
            fireUrl(urlString, adBaseManagerForModules)
        }
    }
    // endregion

    // region Analytics
    fun reportVastEvent(adBaseManager: AdBaseManagerForModules, adData: AdDataForModules, eventType: Tracking.EventType, metricType: Tracking.MetricType) {
        val params = mutableMapOf<String, Any?>()
        params.putAll(adEventParams(adBaseManager, adData, null))
        // These keys are written after the base params, so they replace any keys of the same name.
        params["event"] = eventType.toStringValue()
        params["metricType"] = metricType.rawValue
        val level = AnalyticsCollector.Level.INFO
        val customParams = adBaseManager.analyticsLifecycle?.customData?.params?.copyParams()
        AdSDK.analytics?.log(AnalyticsEvent("trigger-vast-event", "ADREP", level, params, customParams))
    }

    fun reportTrackingEvent(adBaseManager: AdBaseManagerForModules, adData: AdDataForModules, event: String?) {
        val info = mutableMapOf<String, Any?>()
        info.putAll(adEventParams(adBaseManager, adData, null))
        // When event is null, the key is left out, and any "event" value from the base params
        // remains.
        event?.let { info["event"] = it }

        val level = AnalyticsCollector.Level.INFO
        val customParams = adBaseManager.analyticsLifecycle?.customData?.params?.copyParams()
        AdSDK.analytics?.log(AnalyticsEvent("fire-tracking", "ADREP", level, info, customParams))
    }

    fun reportNoAdEvent(adBaseManager: AdBaseManagerForModules, noAdUrl: String) {
        val info = mutableMapOf<String, Any?>()
        // No ad is passed, because a no-ad report has no ad data.
        info.putAll(adEventParams(adBaseManager, null, null))
        info["noAdUrl"] = noAdUrl

        // This is logged at ERROR level, while every other event in this class uses INFO.
        val level = AnalyticsCollector.Level.ERROR
        val customParams = adBaseManager.analyticsLifecycle?.customData?.params?.copyParams()
        AdSDK.analytics?.log(AnalyticsEvent("fire-no-ad", "ADREP", level, info, customParams))
    }
    // endregion

    // region Utils
    fun fireUrl(url: String, adBaseManager: AdBaseManagerForModules) {
        // Macros are expanded against the manager itself and not against a MacroContext.
        UrlEventDispatcher.fireWithMacroExpansion(url, adBaseManager, null)
    }
    // endregion

    // region Cleanup
    internal fun cleanup() {
        // Clearing the list lets the same ads fire impressions again on their next
        // reportImpressions call.
        adsWithImpressionsFired.clear()
    }
    // endregion
}
