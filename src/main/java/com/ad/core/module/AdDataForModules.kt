package com.ad.core.module

import com.ad.core.adBaseManager.AdData
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Impression
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.Verification

/** An ad as the SDK's modules and reports see it: with its VAST data. */
interface AdDataForModules : AdData {
    val inlineAd: Ad?
    val errorUrlStrings: List<String>
    val allVastVerifications: List<Verification>

    fun impressions(): List<Impression>

    fun trackingEvents(eventType: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking>

    fun addAdCompanion(companionHtml: String)
}
