/*
 * Keeps one process-wide session identifier and a refresh lifetime in seconds, persisted as
 * strings in a private SharedPreferences file. A lifetime of 0 gives a new id per process that is
 * not stored, and -1 gives an id that is stored and reused indefinitely. A positive value reuses
 * the id until that many seconds have passed since it was created. The saved state is loaded in
 * init on first access.
 */
package com.ad.core.utils.phone

import android.content.Context
import com.ad.core.AdSDK
import kotlin.math.abs
import kotlin.random.Random

internal object Session {

    const val prefFilename = "session.pref"

    private var sessionId: String? = null
    private var sessionLifetime: Long = 0
    private var sessionTime: Long? = null

    init {

        AdSDK.getApplicationContext()?.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)?.apply {
            getString("sessionId", null)?.let {
                sessionId = it
            }
            getString("sessionIdLifetime", null)?.let {
                // An unparsable lifetime is treated as 0.
                sessionLifetime = try {
                    it.toLong()
                } catch (e: Exception) {
                    0L
                }
            }
            getString("sessionTime", null)?.let {
                try {
                    sessionTime = it.toLong()
                } catch (e: Exception) {
                    println("sessionTime exception...")
                }
            }
            if (sessionLifetime < -1) {
                sessionLifetime = 0
            }

            // With lifetime 0 any stored id is discarded, so each process starts a fresh one.
            if (sessionLifetime == 0L) {
                sessionId = null
                sessionTime = null
            }
        }
    }

    fun sessionId(): String {

        val now = System.currentTimeMillis()

        // abs keeps the suffix in 0..999998; for example, now 1000 with a random value of
        // -123456789 gives remainder -456912 and id "1000.456912".
        val newId = "$now.${abs(Random.nextInt() % 999999)}"

        val lifetime = sessionLifetime

        if (lifetime == 0L || lifetime == -1L) {
            sessionId?.let {
                return it
            }
            if (lifetime == -1L) {
                saveSession(newId, "$now")
            }

            sessionId = newId
            sessionTime = now
            return newId
        }

        val time = sessionTime

        // sessionTime is not updated when an id is reused, so this measures time since creation;
        // with no stored time the elapsed value is now itself.
        val timeToLastCall = time?.let { now - it } ?: now

        sessionId?.let {
            // A lifetime of 1800 allows 1,800,000 ms; a negative elapsed time, from a clock set
            // backwards, forces a new id.
            if (timeToLastCall <= (sessionLifetime * 1000) && timeToLastCall >= 0) {

                return it
            }
        }

        sessionId = newId
        sessionTime = now

        saveSession(newId, "$now")

        return newId
    }

    private fun saveSession(sessionId: String, sessionTime: String) {

        AdSDK.getApplicationContext()?.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)?.apply {

            edit()?.apply {
                putString("sessionId", sessionId)
                putString("sessionTime", sessionTime)
                // commit writes synchronously on the calling thread.
                commit()
            }
        }
    }

    fun clearSessionId() {
        sessionTime = null
        sessionId = null
        sessionLifetime = 0
        // The stored lifetime is erased too, so the next process loads lifetime 0.
        AdSDK.getApplicationContext()?.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)?.edit()?.clear()?.commit()
    }

    fun updateSessionRefreshInterval(newInterval: Double) {

        // Fractional seconds are truncated, so 30.9 becomes 30.
        val newLifetime = newInterval.toLong()

        if (newLifetime == sessionLifetime) {
            return
        }

        sessionLifetime = newLifetime

        if (sessionLifetime < -1) {
            // Can only be positive, or 0 (never refresh session Id ), or -1 ( never change session Id )
            sessionLifetime = 0
        }

        AdSDK.getApplicationContext()?.getSharedPreferences(prefFilename, Context.MODE_PRIVATE)?.apply {

            edit()?.apply {
                // The unclamped value is stored; init clamps values below -1 to 0 on load.
                putString("sessionIdLifetime", newLifetime.toString())
                commit()
            }
        }

        // Clearing forces the next sessionId() call to create an id under the new lifetime.
        sessionId = null
        sessionTime = null
    }
}
