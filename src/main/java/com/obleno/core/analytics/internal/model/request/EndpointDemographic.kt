/*
 * Describes device and app demographics for Moshi JSON, taking every unset field from the running
 * device: Build manufacturer, model and product, the default time zone ID, the SDK level as a
 * string, and the fixed platform Android.
 */
package com.obleno.core.analytics.internal.model.request

import android.os.Build
import com.ad.core.AdSDK
import com.obleno.common.Utils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.TimeZone

@JsonClass(generateAdapter = true)
internal data class EndpointDemographic (
    @Json(name = "Make") val make: String? = Build.MANUFACTURER,
    @Json(name = "Model") val model: String? = Build.MODEL,
    @Json(name = "ModelVersion") val modelVersion: String? = Build.PRODUCT,
    @Json(name = "Timezone") val timeZone: String? = TimeZone.getDefault().id,
    @Json(name = "AppVersion") val appVersion: String? = AdSDK.applicationContext?.let {
        /**
         * Left null when AdSDK has no application context, so no package lookup runs.
         */
        Utils.getPackageVersionName(it)
    },
    @Json(name = "Platform") val platform: String? = "Android",
    @Json(name = "PlatformVersion") val platformVersion: String? = Build.VERSION.SDK_INT.toString()
)
