/*
 * Collects an ad event's analytics parameters, putting each key only when its value is non-null;
 * the transaction id comes from the given macro context, else from the manager's.
 */
package adevents

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.macro.MacroContext
import com.ad.core.module.AdDataForModules

/** The analytics parameters of a manager, an ad and a macro context. */
fun adEventParams(manager: AdBaseManager?, ad: AdData?, macroContext: MacroContext?): Map<String, Any> =
    mutableMapOf<String, Any>().apply {
        // Left out when there is no manager or no analytics lifecycle.
        manager?.analyticsLifecycle?.let { put("adsLifecycleId", it.id) }
        ad?.id?.let { put("adId", it) }
        ad?.mediaUrlString?.let { put("mediaUrl", it) }
        (ad as? AdDataForModules)?.inlineAd?.inLine?.adServingId?.let { put("adServingId", it) }
        (macroContext ?: manager?.macroContext)?.uuid?.let { put("transactionId", it) }
    }
