package com.ad.core.adBaseManager

import com.ad.core.adFetcher.model.Tracking

/** An event of an ad manager: its type and the ad it concerns. */
interface AdEvent {
    val type: Type
    val ad: AdData?

    sealed class Type {

        /** The states of an ad's playback. */
        sealed class State : Type() {
            data object Initialized : State()
            data object FirstAdWillInitialize : State()
            data object ReadyForPlay : State()
            data object DidStartPlaying : State()
            data object DidPausePlaying : State()
            data object DidResumePlaying : State()
            data object DidSkip : State()
            data object DidFinishPlaying : State()
            data object Completed : State()
            data object AllAdsCompleted : State()
            data object AdUpdated : State()
            data object PlaybackError : State()
            data object NotUsed : State()
            data object Unknown : State()

            /** The VAST tracking event that this state fires, if any. */
            fun toTrackingEvent(): Tracking.EventType? = when (this) {
                DidStartPlaying -> Tracking.EventType.START
                DidPausePlaying -> Tracking.EventType.PAUSE
                DidResumePlaying -> Tracking.EventType.RESUME
                DidSkip -> Tracking.EventType.SKIP
                else -> null
            }
        }

        sealed class Other : Type() {
            data object Prepare : Other()
            data object AdAdded : Other()
            data object AdRemoved : Other()
            data object VolumeChanged : Other()
            data object Error : Other()
        }

        /** The positions reached in an ad. */
        sealed class Position : Type() {
            data object FirstQuartile : Position()
            data object Midpoint : Position()
            data object ThirdQuartile : Position()
            data object Complete : Position()

            /** A progress tracking offset reached, as a fraction (0 to 1) of the ad's duration. */
            data class Progress(val position: Double) : Position()

            fun toTrackingEvent(): Tracking.EventType = when (this) {
                FirstQuartile -> Tracking.EventType.FIRST_QUARTILE
                Midpoint -> Tracking.EventType.MIDPOINT
                ThirdQuartile -> Tracking.EventType.THIRD_QUARTILE
                Complete -> Tracking.EventType.COMPLETE
                is Progress -> Tracking.EventType.PROGRESS
            }
        }
    }
}
