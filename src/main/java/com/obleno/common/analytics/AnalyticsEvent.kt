/*
 * An analytics event for AnalyticsCollector.log; its custom data is optional.
 */
package com.obleno.common.analytics

class AnalyticsEvent(
    val name: String,
    val category: String,
    val level: AnalyticsCollector.Level,
    val params: Map<String, Any?>,
    val custom: Map<String, Any?>? = null
)
