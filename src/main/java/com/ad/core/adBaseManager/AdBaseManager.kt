package com.ad.core.adBaseManager

import com.ad.core.macro.MacroContext
import com.obleno.common.AdPlayer
import com.obleno.common.analytics.AnalyticsLifecycle

/** What every ad manager has: its player, the macro context of its URLs and its analytics lifecycle. */
interface AdBaseManager {
    val adPlayer: AdPlayer?
    var macroContext: MacroContext?
    val analyticsLifecycle: AnalyticsLifecycle?
}
