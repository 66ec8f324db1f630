/*
 * Pairs each VAST error with its number. toInt gives that number, which replaceMacros puts in
 * place of ERRORCODE.
 */
package com.obleno.common.macro

/** The error codes of VAST 4. */
enum class VASTErrorCode(val rawValue: Int) {
    XML_PARSING_ERROR(100),
    GENERAL_WRAPPER_ERROR(300),
    WRAPPER_TIMEOUT(301),
    WRAPPER_LIMIT_REACHED(302),
    NO_VAST_RESPONSE_AFTER_WRAPPER(303),
    GENERAL_LINEAR_ERROR(400),
    MEDIA_FILE_DISPLAY_ERROR(405),
    UNDEFINED_ERROR(900);

    fun toInt(): Int = rawValue
}
