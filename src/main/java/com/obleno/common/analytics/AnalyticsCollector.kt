package com.obleno.common.analytics

/** Receives the SDK's analytics events; the integrator hands one in through AdSDK.analytics. */
interface AnalyticsCollector {
    /**
     * The severity an AnalyticsEvent is logged at.
     */
    enum class Level { INFO, ERROR }

    fun log(event: AnalyticsEvent)
}
