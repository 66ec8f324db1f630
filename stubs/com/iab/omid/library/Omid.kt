/*
 * Stand-in for the IAB Open Measurement SDK, the ad-verification service that omsdk.OmsdkModel reports to.
 * The real SDK is not on Maven: this one receives each session's start, events and end and keeps them,
 * where the real one would hand them to the verification vendors' scripts.
 */
package com.iab.omid.library

import android.content.Context

object Omid {
    var isActive = false
        private set

    /** The sessions opened, the newest last. */
    val sessions = mutableListOf<AdSession>()

    fun activate(context: Context) {
        isActive = true
    }
}

/** The integrator of the measurement: this SDK, by name and version. */
class Partner(val name: String, val version: String)

/** A verification vendor's script, with its parameters. */
class VerificationScriptResource(val vendorKey: String?, val url: String, val parameters: String?)

/** The measurement of one ad: its description and the events it received, in order. */
class AdSession(
    val partner: Partner,
    val creativeType: String,
    val adId: String?,
    val verificationScriptResources: List<VerificationScriptResource>
) {
    var adViewId: Int? = null
        private set
    val events = mutableListOf<String>()

    init {
        Omid.sessions.add(this)
    }

    fun registerAdView(viewId: Int?) {
        adViewId = viewId
    }

    fun start() = record("sessionStart")
    fun error(message: String) = record("error $message")
    fun finish() = record("sessionFinish")

    internal fun record(event: String) {
        check(Omid.isActive) { "Omid is not active" }
        events.add(event)
    }
}

/** The ad's own events: loaded with its skip offset, and its impression. */
class AdEvents(private val session: AdSession) {
    fun loaded(skipOffset: Float?, autoPlay: Boolean) = session.record("loaded skipOffset=$skipOffset autoPlay=$autoPlay")
    fun impressionOccurred() = session.record("impression")
}

/** The playback events of the ad's media. */
class MediaEvents(private val session: AdSession) {
    fun start(duration: Float, volume: Float) = session.record("start duration=$duration volume=$volume")
    fun firstQuartile() = session.record("firstQuartile")
    fun midpoint() = session.record("midpoint")
    fun thirdQuartile() = session.record("thirdQuartile")
    fun complete() = session.record("complete")
    fun pause() = session.record("pause")
    fun resume() = session.record("resume")
    fun skipped() = session.record("skipped")
}
