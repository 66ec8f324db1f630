/*
 * Presents a VAST inline ad and the wrappers that led to it as one ad. Media URL, duration, skip
 * offset and media type come only from the inline ad's first linear creative. Error URLs,
 * verifications, impressions and tracking events are gathered from every Ad in the chain, inline
 * first and then the wrappers in list order. Every value is recomputed on access from the shared
 * model objects, so changes such as addAdCompanion show at once.
 */
package com.ad.core.adBaseManager.internal

import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.Companion
import com.ad.core.adFetcher.model.CompanionAds
import com.ad.core.adFetcher.model.Creative
import com.ad.core.adFetcher.model.Impression
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.Verification
import com.ad.core.module.AdDataForModules
import com.ad.core.utils.common.extension.toTimeInSeconds
import com.ad.core.utils.phone.UtilsPhone

/** An ad found by a request: its inline ad and the wrappers that led to it, the nearest first. */
class AdDataImpl(
    override var id: String?,
    private val inline: Ad?,
    private val wrappers: List<Ad>
) : AdDataForModules {

    /**
     * A missing inline ad is left out, so a chain of wrappers alone still yields their trackers.
     */
    private val chain get() = listOfNotNull(inline) + wrappers

    /**
     * Companion-only creatives are skipped. With no inline ad or no linear creative this is null,
     * and so are the URL, duration and media type.
     */
    private val creative: Creative? get() = inline?.inLine?.creatives?.firstOrNull { it.linear != null }

    override var hasCompanion = false
        private set

    override val inlineAd get() = inline

    /**
     * Takes the first MediaFile whatever its type.
     */
    override val mediaUrlString get() = creative?.linear?.mediaFiles?.firstOrNull()?.value

    override val duration get() = creative?.linear?.duration.toTimeInSeconds()

    override val skipOffset get() = UtilsPhone.getSkipOffsetFromStr(creative, duration)

    override val errorUrlStrings get() = chain.flatMap { it.content?.errors.orEmpty() }

    override val allVastVerifications: List<Verification> get() = chain.flatMap { it.content?.adVerifications.orEmpty() }

    override fun impressions(): List<Impression> = chain.flatMap { it.content?.impressions.orEmpty() }

    /**
     * Matches the event name against the tracking's event string, so PROGRESS matches "progress".
     * Trackings come from every linear creative of every Ad in the chain, not only from the chosen
     * creative.
     */
    override fun trackingEvents(eventType: Tracking.EventType, metricType: Tracking.MetricType): List<Tracking> =
        chain.flatMap { ad -> ad.content?.creatives.orEmpty().flatMap { it.linear?.trackingEvents.orEmpty() } }
            .filter { it.event == eventType.toStringValue() }

    override fun setHasCompanion(hasCompanion: Boolean) {
        this.hasCompanion = hasCompanion
    }

    override fun apparentAdType(): String? {
        // Prefix match on the first media file's type: "audio/mpeg" gives "audio", while any type
        // outside audio/ and video/ gives null.
        val type = creative?.linear?.mediaFiles?.firstOrNull()?.type ?: return null
        return when {
            type.startsWith("audio/") -> "audio"
            type.startsWith("video/") -> "video"
            else -> null
        }
    }

    override fun addAdCompanion(companionHtml: String) {
        // Without an inline ad the companion is dropped. Otherwise it goes to the first creative
        // that has CompanionAds.
        val creatives = inline?.inLine?.creatives ?: return
        // Without such a creative, a new companion-only creative is appended. It has no Linear, so
        // it never becomes the creative used for playback values.
        val companionAds = creatives.firstNotNullOfOrNull { it.companionAds }
            ?: CompanionAds().also { creatives.add(Creative(companionAds = it)) }
        companionAds.companionList.add(Companion(htmlResource = companionHtml))
    }
}
