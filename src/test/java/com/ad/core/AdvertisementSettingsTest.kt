/*
 * Checks under Robolectric how AdvertisementSettings picks the advertising id. When the secure
 * settings hold no advertising id, it hands out a random id with RANDOM type, and every later call
 * gives that same id. Once the secure settings hold an advertising id and the limit flag, start
 * reports that id with AMAZON_DEVICE type and caches it. When the id is removed again, it falls
 * back to the same random id.
 */
package com.ad.core

import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvertisementSettingsTest {

    /**
     * Turns the callback form into a plain value. The callback may run on the main looper, so the
     * looper is run until the result is set, and the call fails once the idleUntil timeout passes.
     */
    private fun settings(): Triple<String, Boolean, AdvertisementSettings.IfaType> {
        var result: Triple<String, Boolean, AdvertisementSettings.IfaType>? = null
        AdvertisementSettings.getAdvertisingSettingsWithIfaType { id, limited, type -> result = Triple(id, limited, type) }
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun `without Play services the Fire OS settings are used, else a random id that stays`() {
        val app = RuntimeEnvironment.getApplication()
        AdSDK.initialize(app)

        val (randomId, limited, type) = settings()
        assertEquals(AdvertisementSettings.IfaType.RANDOM, type)
        assertEquals(false, limited)
        assertEquals(randomId, settings().first)
        var plain: String? = null
        AdvertisementSettings.getAdvertisingSettings { id, _ -> plain = id }
        idleUntil { plain != null }
        assertEquals(randomId, plain)
        // Only the random id exists at this point, and the synchronous getter gives null for it.
        assertNull(runBlocking { AdvertisementSettings.getAdvertisingIdSync() })

        // Writing these secure settings switches the source. The limit flag 1 is reported as
        // limited tracking true.
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 1)
        Settings.Secure.putString(app.contentResolver, "advertising_id", "fire-os-id")
        var started: Triple<String, Boolean, AdvertisementSettings.IfaType>? = null
        AdvertisementSettings.start { id, limitedAdTracking, ifaType -> started = Triple(id, limitedAdTracking, ifaType) }
        idleUntil { started != null }
        assertEquals(Triple("fire-os-id", true, AdvertisementSettings.IfaType.AMAZON_DEVICE), started)
        assertEquals(AdvertisementSettings.Advertising("fire-os-id", true, AdvertisementSettings.IfaType.AMAZON_DEVICE),
            AdvertisementSettings.getCachedAdvertising())

        // With the id removed, the same random id comes back. The limit flag written above is
        // still 1, so the result is (randomId, true, RANDOM).
        Settings.Secure.putString(app.contentResolver, "advertising_id", null)
        assertEquals(Triple(randomId, true, AdvertisementSettings.IfaType.RANDOM), settings())
    }
}
