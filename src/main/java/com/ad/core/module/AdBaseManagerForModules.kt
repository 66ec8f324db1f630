package com.ad.core.module

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adFetcher.model.Tracking
import com.obleno.common.macro.VASTErrorCode
import java.lang.ref.WeakReference

/** An ad manager as the SDK's modules see it. */
interface AdBaseManagerForModules : AdBaseManager {
    val videoViewId: Int?
    var adBaseManagerAdapter: WeakReference<AdBaseManagerAdapter>?

    /** Gives the extra URLs that a module wants fired beside the VAST ones. */
    interface AdBaseManagerAdapter {
        fun urlsForImpression(manager: AdBaseManagerForModules, ad: AdDataForModules): List<String>?
        fun urlsForError(vastErrorCode: VASTErrorCode, manager: AdBaseManagerForModules, ad: AdDataForModules): List<String>?
        fun urlsForTracking(eventType: Tracking.EventType, manager: AdBaseManagerForModules, ad: AdDataForModules): List<String>?
        fun urlsForVideoClickTracking(manager: AdBaseManagerForModules, ad: AdDataForModules): List<String>?
        fun urlsForCompanionClickTracking(manager: AdBaseManagerForModules, ad: AdDataForModules): List<String>?
        fun urlsForNoAd(manager: AdBaseManagerForModules, noAdUrl: String): List<String>?
    }
}
