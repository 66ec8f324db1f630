package com.ad.core.adBaseManager

/** An ad as the integrator sees it. */
interface AdData {
    val id: String?
    val mediaUrlString: String?

    /** In seconds. */
    val duration: Double?

    /** In seconds from the start of the ad. */
    val skipOffset: Double?

    val hasCompanion: Boolean

    fun setHasCompanion(hasCompanion: Boolean)

    /** "audio" or "video", from the type of the media file. */
    fun apparentAdType(): String?
}
