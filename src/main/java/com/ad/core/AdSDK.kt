package com.ad.core

import android.content.Context
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsCollector

/**
 * The SDK's start: the integrator hands it the application's context once, with [initialize],
 * and may set the [analytics] collector and the [integratorContext].
 */
object AdSDK {

    /** What the integrator tells of its own playback: the content player and the type of its ads. */
    class IntegratorContext(var contentPlayer: AdPlayer? = null, var adType: String? = null)

    @JvmField
    var applicationContext: Context? = null

    /** The value of the xpaid header of the last answer that held an inline ad. */
    var xpaid: String? = null

    var integratorContext: IntegratorContext? = null

    var analytics: AnalyticsCollector? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    fun getApplicationContext(): Context? = applicationContext

    fun getApplicationName(): String {
        val context = applicationContext ?: return ""
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
