/*
 * Checks that AdDataImpl merges an inline ad with its wrappers. Tracking events, impressions,
 * error URLs and verifications come from the inline ad first, then from each wrapper in list
 * order.
 */
package com.ad.core.adBaseManager

import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.VastDocuments
import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.VastContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdDataImplTest {

    /**
     * Parses a VAST document and takes its only ad. The test fails if parsing gives null or gives
     * other than exactly one ad.
     */
    private fun ad(xml: String) = VastContainer.Builder().vastXMLContentString(xml).build()!!.ads!!.single()

    @Test
    fun `an ad answers from its inline ad and every wrapper`() {
        val inline = ad(VastDocuments.inline4())
        val wrappers = listOf(ad(VastDocuments.wrapper3("u", name = "near")), ad(VastDocuments.wrapper3("u", name = "far")))
        val data = AdDataImpl(inline.id, inline, wrappers)

        assertEquals(listOf("http://localhost/track/start?ad=inline-1", "http://localhost/track/start?ad=near", "http://localhost/track/start?ad=far"),
            data.trackingEvents(Tracking.EventType.START, Tracking.MetricType.LINEAR_AD_METRIC).map { it.value })
        // Both progress trackings come from the inline ad, since the wrappers only carry start
        // trackings.
        assertEquals(2, data.trackingEvents(Tracking.EventType.PROGRESS, Tracking.MetricType.LINEAR_AD_METRIC).size)
        assertEquals(listOf("inline-1", "near", "far"), data.impressions().map { it.value.substringAfter("ad=") })
        // One Error URL comes from the inline ad and one from each of the two wrappers.
        assertEquals(3, data.errorUrlStrings.size)
        assertEquals(listOf("vendor.example-omid", "wrapper-vendor", "wrapper-vendor"), data.allVastVerifications.map { it.vendor })
    }
}
