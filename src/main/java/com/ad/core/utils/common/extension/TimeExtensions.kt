package com.ad.core.utils.common.extension

/** A VAST time ("HH:MM:SS" or "HH:MM:SS.mmm") in seconds; null for anything else. */
fun String?.toTimeInSeconds(): Double? {
    val parts = this?.trim()?.split(":")?.takeIf { it.size == 3 } ?: return null
    val hours = parts[0].toIntOrNull() ?: return null
    val minutes = parts[1].toIntOrNull() ?: return null
    val seconds = parts[2].toDoubleOrNull() ?: return null
    return hours * 3600 + minutes * 60 + seconds
}

/** A VAST percentage ("n%") of [duration], in seconds; null for anything else. */
fun String?.toTimeInSeconds(duration: Double?): Double? {
    val percent = this?.trim()?.takeIf { it.endsWith("%") }?.dropLast(1)?.toDoubleOrNull() ?: return null
    return duration?.let { it * percent / 100.0 }
}

/** Seconds as milliseconds. */
fun Double.toMillisecondsTimestamp(): Long = (this * 1000).toLong()
