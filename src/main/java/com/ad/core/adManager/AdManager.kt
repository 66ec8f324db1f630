package com.ad.core.adManager

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.macro.MacroContext
import com.ad.core.module.AdDataForModules
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsLifecycle

/** The ads that a request found. */
class AdManager(
    val adDataList: List<AdDataForModules>,
    override val analyticsLifecycle: AnalyticsLifecycle? = null
) : AdBaseManager {
    /** The index of the ad that plays; -1 until one plays. */
    var currentAdIndex = -1
    override var macroContext: MacroContext? = null
    override var adPlayer: AdPlayer? = null
    var remainingAdBreakTime: Double? = null
}
