/*
 * Holds the values that replaceMacros puts in place of VAST macros in request and tracking URLs,
 * one nullable field per value, where null leaves that macro unfilled. updateContext merges a
 * second context into this one, so a context can be built up from several sources. Being
 * Serializable, a context can go through Utils.deepCopy.
 */
package com.ad.core.macro

import com.obleno.common.macro.VASTErrorCode
import java.io.Serializable

/** The values of the VAST macros of a request or an event; see replaceMacros. */
class MacroContext(
    var errorCode: VASTErrorCode? = null,
    var timestamp: Long? = null,
    var contentPlaybackTime: Double? = null,
    var mediaPlayhead: Double? = null,
    var breakPosition: Int? = null,
    var adCount: Int? = null,
    var remainingAdBreakTime: Double? = null,
    var rnd: String? = null,
    var adType: String? = null,
    var ifa: String? = null,
    var limitAdTracking: Boolean? = null,
    var userAgent: String? = null,
    var blockedAdCategories: List<String>? = null,
    var serverSide: ServerSide? = null,
    var uuid: String? = null,
    var appBundle: String? = null,
    var allowedPlayerCapabilities: List<String>? = null,
    var playerState: List<String>? = null,
    var adPlaybackTime: Double? = null,
    var assetUri: String? = null,
    var adServingId: String? = null,
    var isLmtEnabled: Boolean? = null
) : Serializable {

    /** Lays the values that [other] holds over this context's. */
    fun updateContext(other: MacroContext) {
        // Only the non-null fields of other overwrite, so a null there keeps this context's value
        // and no field can be cleared through this method; for example, other.timestamp = 5 with
        // other.adCount = null sets timestamp and keeps adCount.
        other.errorCode?.let { errorCode = it }
        other.timestamp?.let { timestamp = it }
        other.contentPlaybackTime?.let { contentPlaybackTime = it }
        other.mediaPlayhead?.let { mediaPlayhead = it }
        other.breakPosition?.let { breakPosition = it }
        other.adCount?.let { adCount = it }
        other.remainingAdBreakTime?.let { remainingAdBreakTime = it }
        other.rnd?.let { rnd = it }
        other.adType?.let { adType = it }
        other.ifa?.let { ifa = it }
        // limitAdTracking and isLmtEnabled are merged separately, and replaceMacros uses
        // isLmtEnabled only when limitAdTracking is null.
        other.limitAdTracking?.let { limitAdTracking = it }
        other.userAgent?.let { userAgent = it }
        // The list itself is assigned, not copied, so both contexts then share it.
        other.blockedAdCategories?.let { blockedAdCategories = it }
        other.serverSide?.let { serverSide = it }
        other.uuid?.let { uuid = it }
        other.appBundle?.let { appBundle = it }
        other.allowedPlayerCapabilities?.let { allowedPlayerCapabilities = it }
        other.playerState?.let { playerState = it }
        other.adPlaybackTime?.let { adPlaybackTime = it }
        other.assetUri?.let { assetUri = it }
        other.adServingId?.let { adServingId = it }
        other.isLmtEnabled?.let { isLmtEnabled = it }
    }
}
