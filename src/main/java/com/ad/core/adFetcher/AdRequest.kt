package com.ad.core.adFetcher

import android.net.Uri
import com.obleno.common.analytics.AnalyticsLifecycle

/** A request for the ads of a VAST URL. */
class AdRequest private constructor(val uri: Uri?, val analyticsLifecycle: AnalyticsLifecycle) {

    /** How many ads to take from the answer; 0 takes them all. */
    val maxAds: Int = 0

    class Builder {
        private var urlString: String? = null
        private var analyticsCustomData: AnalyticsLifecycle.CustomData? = null

        fun withUrlString(urlString: String) = apply { this.urlString = urlString }

        fun withAnalyticsCustomData(customData: AnalyticsLifecycle.CustomData?) = apply { analyticsCustomData = customData }

        fun build() = AdRequest(urlString?.let { Uri.parse(it) }, AnalyticsLifecycle(analyticsCustomData))
    }
}
