/*
 * Looks up the device advertising identifier, its limit-ad-tracking flag and where the identifier
 * came from, and caches the latest result so it can be read later without waiting.
 * getAdvertisingSettingsWithIfaType does the lookup on an IO coroutine, tries Google Play Services
 * first, then the secure settings keys, and finally a random UUID. It writes the cache and then
 * calls back on the main dispatcher. getAdvertisingSettings and start are thin wrappers around it.
 * getAdvertisingIdSync is a separate suspend path that never touches the cache.
 */
package com.ad.core

import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AdvertisementSettings {

    /**
     * Created on first use and reused afterwards, so every RANDOM fallback in one process reports
     * the same identifier.
     */
    private val localAdvertisingID: String by lazy {
        UUID.randomUUID().toString()
    }

    private var cachedAdvertisingID: String = ""

    private var cachedIsLimitAdTrackingEnabled: Boolean = false

    private var cachedIfaType: IfaType = IfaType.UNKNOWN

    /**
     * Returns null when AdSDK has no applicationContext or when the Play Services call throws. The
     * blocking lookup runs on Dispatchers.IO.
     */
    suspend fun getAdvertisingIdSync(): String? {
        val context = AdSDK.applicationContext ?: return null

        return withContext(Dispatchers.IO) {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                info.id
            } catch (e: Exception) {
                null
            }
        }
    }

    fun getAdvertisingSettingsWithIfaType(
        completionBlock: (id: String, limitedAdTracking: Boolean, ifaType: IfaType) -> Unit
    ) {
        // The launched Job is not returned, so a caller cannot cancel it, and each call writes the
        // cache independently.
        CoroutineScope(Dispatchers.IO).launch {
            var advertisingId = ""
            var isLimitAdTrackingEnabled = false
            var ifaType = IfaType.UNKNOWN

            val context = AdSDK.applicationContext
            // With a null context no source is tried, and the callback receives "", false and
            // UNKNOWN.
            if (context != null) {
                // Try Google Play Services first
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // A null info still counts as a Play Services result, with the flag set to
                    // true and the id set to "".
                    isLimitAdTrackingEnabled = info?.isLimitAdTrackingEnabled ?: true
                    advertisingId = info?.id ?: ""
                    ifaType = IfaType.GOOGLE_PLAY_SERVICES
                } catch (e: Exception) {
                    // Google Play Services not available
                }

                // Try Amazon if Google Play failed
                try {
                    // Reached only when the Play Services call threw. If getInt throws
                    // SettingNotFoundException, the id stays "" and the random fallback below
                    // applies.
                    if (ifaType != IfaType.GOOGLE_PLAY_SERVICES) {
                        isLimitAdTrackingEnabled = Settings.Secure.getInt(
                            context.contentResolver,
                            "limit_ad_tracking"
                        ) != 0
                        advertisingId = Settings.Secure.getString(
                            context.contentResolver,
                            "advertising_id"
                        ) ?: ""
                        ifaType = IfaType.AMAZON_DEVICE
                    }
                } catch (e: Settings.SettingNotFoundException) {
                    // Amazon ID not available
                }

                // If both failed, use random ID
                if (advertisingId.isEmpty()) {
                    // Also reached when Play Services returned a null or empty id, because the
                    // settings path is skipped in that case. The limit flag then keeps the value
                    // from Play Services.
                    advertisingId = localAdvertisingID
                    ifaType = IfaType.RANDOM
                }
            }

            // The cache is written before the callback, so getCachedAdvertising called inside the
            // callback already sees the new values.
            withContext(Dispatchers.Main) {
                cachedAdvertisingID = advertisingId
                cachedIsLimitAdTrackingEnabled = isLimitAdTrackingEnabled
                cachedIfaType = ifaType
                completionBlock(advertisingId, isLimitAdTrackingEnabled, ifaType)
            }
        }
    }

    fun getAdvertisingSettings(
        completionBlock: (id: String, limitedAdTracking: Boolean) -> Unit
    ) {
        getAdvertisingSettingsWithIfaType { advertisingID, limitedAdTracking, _ ->
            completionBlock(advertisingID, limitedAdTracking)
        }
    }

    /**
     * Returns "", false and UNKNOWN until a lookup has finished.
     */
    fun getCachedAdvertising(): Advertising {
        return Advertising(
            id = cachedAdvertisingID,
            isLimitedAdTracking = cachedIsLimitAdTrackingEnabled,
            ifaType = cachedIfaType
        )
    }

    fun start(
        completionBlock: (id: String, limitedAdTracking: Boolean, ifaType: IfaType) -> Unit
    ) {
        getAdvertisingSettingsWithIfaType { adId, limitedAdTracking, ifaType ->
            cachedAdvertisingID = adId
            cachedIsLimitAdTrackingEnabled = limitedAdTracking
            cachedIfaType = ifaType
            completionBlock(adId, limitedAdTracking, ifaType)
        }
    }

    /**
     * rawValue is the string form of each identifier source.
     */
    enum class IfaType(val rawValue: String) {
        UNKNOWN("unknown"),
        RANDOM("random"),
        GOOGLE_PLAY_SERVICES("androidGMS"),
        AMAZON_DEVICE("fireOS"),
        HUAWEI("harmonyOS")
    }

    data class Advertising(
        val id: String,
        val isLimitedAdTracking: Boolean,
        val ifaType: IfaType
    )
}
