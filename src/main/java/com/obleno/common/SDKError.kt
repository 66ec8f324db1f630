/*
 * Wraps an SDKErrorCode in a throwable Error whose message is the code's name. vastErrorCode maps
 * each code to the VAST error fired to Error URLs, so several SDK codes can share one VAST code.
 */
package com.obleno.common

import com.obleno.common.macro.VASTErrorCode

/** An error of the SDK, with its code. */
class SDKError(val sdkErrorCode: SDKErrorCode) : Error(sdkErrorCode.name) {

    /**
     * The raw values run from 0 to 17 in declaration order.
     */
    enum class SDKErrorCode(val rawValue: Int) {
        UNDEFINED(0),
        BAD_URL(1),
        MALFORMED_URL(2),
        UNSUPPORTED_HOST(3),
        UNKNOWN_HOST(4),
        REQUEST_TIMEOUT(5),
        REQUEST_CANCELED(6),
        REQUEST_INTERRUPTED(7),
        RESPONSE_403_FORBIDDEN(8),
        RESPONSE_HTTP_STATUS_CODE_NOT_HANDLED(9),
        BAD_DATA_FROM_REMOTE(10),
        PARSING_ERROR(11),
        NO_ADS(12),
        NO_ADS_OR_ERRORS_IN_VAST(13),
        BAD_VAST_WRAPPER_URL(14),
        WRAPPER_NOT_ALLOWED(15),
        WRAPPER_LIMIT(16),
        PLAYBACK_ERROR(17);

        /** The VAST error that this error stands for, as fired to the Error URLs. */
        fun vastErrorCode(): VASTErrorCode = when (this) {
            // Codes without an arm of their own, such as BAD_URL, UNKNOWN_HOST or
            // RESPONSE_403_FORBIDDEN, fall to GENERAL_WRAPPER_ERROR (300).
            PARSING_ERROR -> VASTErrorCode.XML_PARSING_ERROR
            REQUEST_TIMEOUT -> VASTErrorCode.WRAPPER_TIMEOUT
            WRAPPER_LIMIT -> VASTErrorCode.WRAPPER_LIMIT_REACHED
            NO_ADS, NO_ADS_OR_ERRORS_IN_VAST -> VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER
            PLAYBACK_ERROR -> VASTErrorCode.MEDIA_FILE_DISPLAY_ERROR
            UNDEFINED -> VASTErrorCode.UNDEFINED_ERROR
            else -> VASTErrorCode.GENERAL_WRAPPER_ERROR
        }
    }

    companion object {
        /**
         * Adds nothing to the constructor, so the message is still the code's name.
         */
        fun buildSdkError(code: SDKErrorCode) = SDKError(code)
    }
}
