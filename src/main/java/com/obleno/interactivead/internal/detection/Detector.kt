/*
 * Defines the contract for detectors bound to a MethodTypeData, the events a detector reports, the
 * string ids of detection methods, and a factory that maps an id to a detector. Callers pass a
 * MethodTypeData to DetectorFactory.create, which picks the concrete detector type from its id.
 * Callers then receive events such as start, progress, detection result and stop through
 * DetectorListener.
 */
package com.obleno.interactivead.internal.detection

import com.obleno.interactivead.detection.shake.ShakeDetectorSettings
import com.obleno.interactivead.internal.model.MethodTypeData
import inapp.InAppDetector
import result.DetectionResult
import shake.ShakeDetector
import speech.AlexaDetector
import taptap.TapTapDetector

internal interface Detector {

    val methodData: MethodTypeData

    interface DetectorListener {

        fun onDetectorStart(detector: Detector)

        fun onDetectorStop(detector: Detector)

        fun onError(detector: Detector, error: Error)

        fun onDetected(detector: Detector)

        /**
         * code defaults to null, so a result can be reported without one.
         */
        fun onDetectionResult(detector: Detector, result: DetectionResult, data: Map<String, String>, code: Int? = null)

        fun onReset(detector: Detector)

        fun onPause(detector: Detector)

        fun onResume(detector: Detector)

        fun onProgress(detector: Detector, progress: Int)
    }

    enum class DetectionId(val value: String) {
        SHAKE("shake"),
        IN_APP_NOTIFICATION("in-app-notification"),
        SPEECH("speech"),
        TAP_TAP("tap-tap"),
        NONE("none")
    }

    class DetectorFactory {
        fun create(method: MethodTypeData): Detector? {
            // NONE falls to else and yields null, so callers must handle getting no detector; only
            // SHAKE receives settings, and they are fixed here.
            return when (method.id) {
                DetectionId.SHAKE -> {
                    ShakeDetector(
                        method,
                        ShakeDetectorSettings(
                            13.0,
                            0.5,
                            0.25,
                            4,
                            30.0,
                            null
                        )
                    )
                }
                DetectionId.IN_APP_NOTIFICATION -> InAppDetector(method)
                DetectionId.SPEECH -> AlexaDetector(method)
                DetectionId.TAP_TAP -> TapTapDetector(method)
                else -> null
            }
        }
    }
}
