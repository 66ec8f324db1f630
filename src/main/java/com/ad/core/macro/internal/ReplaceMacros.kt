/*
 * Expands VAST macros in a URL by looking up each bracketed run of uppercase letters in a map
 * built from a MacroContext. A non-null value replaces it, URL-encoded in UTF-8, while unknown
 * names and null values leave the bracketed text as it was. TIMESTAMP and CACHEBUSTING always get
 * a value, generated when the context has none.
 */
package com.ad.core.macro.internal

import com.ad.core.macro.MacroContext
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

/** [url] with each VAST 4.1 macro for which [context] holds a value replaced by that value, URL-encoded. */
@JvmName("replaceMacrosIn")
fun replaceMacros(url: String, context: MacroContext?): String = url.replaceMacros(context)

fun String.replaceMacros(context: MacroContext?): String {
    // With no context the URL comes back unchanged, with even TIMESTAMP left in place.
    context ?: return this
    // The map is built on each call, so a generated cache buster differs between calls unless rnd
    // is set; list values are joined with commas, which the encoding then turns into %2C.
    val values = mapOf(
        "ERRORCODE" to context.errorCode?.toInt()?.toString(),
        "TIMESTAMP" to isoTimestamp(context.timestamp ?: System.currentTimeMillis()),
        "CACHEBUSTING" to (context.rnd ?: Random.nextInt(10_000_000, 100_000_000).toString()),
        "CONTENTPLAYHEAD" to context.contentPlaybackTime?.let { playhead(it) },
        "MEDIAPLAYHEAD" to context.mediaPlayhead?.let { playhead(it) },
        "ADPLAYHEAD" to context.adPlaybackTime?.let { playhead(it) },
        "BREAKPOSITION" to context.breakPosition?.toString(),
        "ADCOUNT" to context.adCount?.toString(),
        "ADTYPE" to context.adType,
        "IFA" to context.ifa,
        "LIMITADTRACKING" to (context.limitAdTracking ?: context.isLmtEnabled)?.let { if (it) "1" else "0" },
        "DEVICEUA" to context.userAgent,
        "PLAYERCAPABILITIES" to context.allowedPlayerCapabilities?.joinToString(","),
        "PLAYERSTATE" to context.playerState?.joinToString(","),
        "BLOCKEDADCATEGORIES" to context.blockedAdCategories?.joinToString(","),
        "SERVERSIDE" to context.serverSide?.rawValue?.toString(),
        "TRANSACTIONID" to context.uuid,
        "APPBUNDLE" to context.appBundle,
        "ASSETURI" to context.assetUri,
        "ADSERVINGID" to context.adServingId,
    )
    // Group 1 is the name without its brackets; for example, [ADCOUNT] with adCount = 3 becomes 3.
    return MACRO.replace(this) { match ->
        values[match.groupValues[1]]?.let { URLEncoder.encode(it, "UTF-8") } ?: match.value
    }
}

private val MACRO = Regex("""\[([A-Z]+)]""")

private fun isoTimestamp(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

/** A playhead in the VAST form HH:MM:SS.mmm. */
private fun playhead(seconds: Double): String {
    // For example, 3725.5 seconds gives 3725500 ms, which formats as 01:02:05.500; the hours are
    // not capped at two digits.
    val millis = (seconds * 1000).toLong()
    return String.format(Locale.US, "%02d:%02d:%02d.%03d", millis / 3_600_000, millis / 60_000 % 60, millis / 1000 % 60, millis % 1000)
}
