package com.obleno.common.analytics

import java.util.UUID

/** The lifecycle of an ad request in the analytics: its id and the integrator's custom data. */
class AnalyticsLifecycle(analyticsCustomData: CustomData? = null) {
    class CustomData(val params: Map<String, Any?>)

    val id: String = UUID.randomUUID().toString()
    val customData: CustomData? = analyticsCustomData
}
