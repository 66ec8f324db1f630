package com.ad.core.adFetcher.model

import com.ad.core.utils.common.extension.toTimeInSeconds

/** A VAST Ad: an inline ad, or a wrapper that points at another VAST document. */
class Ad(
    var id: String? = null,
    var inLine: InLine? = null,
    var wrapper: Wrapper? = null
) {
    val content: AdContent? get() = inLine ?: wrapper
}

/** What inline ads and wrappers both hold. */
abstract class AdContent(
    var creatives: MutableList<Creative> = mutableListOf(),
    var impressions: MutableList<Impression> = mutableListOf(),
    var errors: MutableList<String> = mutableListOf(),
    var adVerifications: MutableList<Verification> = mutableListOf()
)

class InLine(creatives: MutableList<Creative> = mutableListOf(), var adServingId: String? = null) : AdContent(creatives)

class Wrapper(
    var vastAdTagUri: String? = null,
    var followAdditionalWrappers: Boolean? = null,
    var blockedAdCategories: MutableList<BlockedAdCategory> = mutableListOf()
) : AdContent()

/** Categories (comma-separated in [value]) that the ads under a wrapper must not belong to. */
class BlockedAdCategory(var value: String? = null)

class Impression(var value: String = "")

class Creative(var linear: Linear? = null, var companionAds: CompanionAds? = null)

class Linear(
    var duration: String? = null,
    var skipoffset: String? = null,
    var trackingEvents: MutableList<Tracking> = mutableListOf(),
    var mediaFiles: MutableList<MediaFile> = mutableListOf()
)

class MediaFile(var type: String? = null, var value: String = "")

class CompanionAds(var companionList: MutableList<Companion> = mutableListOf())

class Companion(var htmlResource: String? = null)

/** An ad verification (Open Measurement) script and its vendor. */
class Verification(
    var vendor: String? = null,
    var javaScriptResource: String? = null,
    var apiFramework: String? = null,
    var verificationParameters: String? = null
)

class Tracking(var event: String? = null, var offset: String? = null, var value: String = "") {

    enum class EventType(private val rawValue: String) {
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MIDPOINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        PROGRESS("progress"),
        PAUSE("pause"),
        RESUME("resume"),
        SKIP("skip");

        fun toStringValue() = rawValue
    }

    enum class MetricType(val rawValue: String) {
        LINEAR_AD_METRIC("linear")
    }

    sealed class OffsetType {
        data class Time(val value: Double) : OffsetType()
        data class Percent(val value: Double) : OffsetType()
    }

    /** The offset of a progress tracking: a time in seconds or a percentage of the duration. */
    fun offsetType(): OffsetType? {
        val offset = offset?.trim() ?: return null
        if (offset.endsWith("%")) return offset.dropLast(1).toDoubleOrNull()?.let { OffsetType.Percent(it) }
        return offset.toTimeInSeconds()?.let { OffsetType.Time(it) }
    }
}
