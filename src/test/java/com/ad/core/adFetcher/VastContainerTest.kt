/*
 * Checks what VastContainer.Builder reads from VAST text. It covers a whole VAST 4 inline ad and a
 * VAST 3 wrapper, whose verification sits in an Extension. It also covers a document with only an
 * Error, an empty VAST and text that is not VAST. The documents come from VastDocuments with their
 * default localhost base.
 */
package com.ad.core.adFetcher

import com.ad.core.adFetcher.model.Tracking
import com.ad.core.adFetcher.model.VastContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VastContainerTest {

    private fun parse(xml: String) = VastContainer.Builder().vastXMLContentString(xml).build()

    @Test
    fun `a VAST 4 inline ad is read whole`() {
        val container = parse(VastDocuments.inline4())!!
        // An inline document with no top-level Error leaves errorList null rather than empty.
        assertNull(container.errorList)
        val ad = container.ads!!.single()
        assertEquals("inline-1", ad.id)
        assertNull(ad.wrapper)
        val inLine = ad.inLine!!
        assertEquals("serving-1", inLine.adServingId)
        assertEquals(listOf("http://localhost/track/impression?ad=inline-1"), inLine.impressions.map { it.value })
        assertEquals(listOf("http://localhost/track/error?code=[ERRORCODE]"), inLine.errors)
        val verification = inLine.adVerifications.single()
        assertEquals("vendor.example-omid", verification.vendor)
        assertEquals("https://verification.example/omid.js", verification.javaScriptResource)
        assertEquals("omid", verification.apiFramework)
        assertEquals("param=1", verification.verificationParameters)

        val linear = inLine.creatives[0].linear!!
        assertEquals("00:00:30.000", linear.duration)
        assertEquals("00:00:05", linear.skipoffset)
        // All seven Tracking elements are kept, the two progress ones included.
        assertEquals(7, linear.trackingEvents.size)
        val progress = linear.trackingEvents.filter { it.event == "progress" }
        // The offset 00:00:15 becomes Time(15.0) and 25% becomes Percent(25.0). The start tracking
        // has no offset, so it gives null.
        assertEquals(listOf(Tracking.OffsetType.Time(15.0), Tracking.OffsetType.Percent(25.0)), progress.map { it.offsetType() })
        assertNull(linear.trackingEvents[0].offsetType())
        assertEquals("audio/mpeg", linear.mediaFiles.single().type)
        assertEquals("http://localhost/media/ad.mp3", linear.mediaFiles.single().value)
    }

    @Test
    fun `VAST 3 wrappers are read`() {
        // The blocked categories stay one raw value as written, comma and space included.
        val wrapper = parse(VastDocuments.wrapper3("http://localhost/next.xml", follow = false, blocked = "IAB25, IAB26"))!!.ads!!.single().wrapper!!
        assertEquals("http://localhost/next.xml", wrapper.vastAdTagUri)
        assertEquals(false, wrapper.followAdditionalWrappers)
        assertEquals("IAB25, IAB26", wrapper.blockedAdCategories.single().value)
        assertEquals(listOf("http://localhost/track/error?wrapper=w&code=[ERRORCODE]"), wrapper.errors)
        // The wrapper's verification is read from its AdVerifications Extension.
        assertEquals("wrapper-vendor", wrapper.adVerifications.single().vendor)
        assertEquals("start", wrapper.creatives.single().linear!!.trackingEvents.single().event)
        // The default follow=true reads back as true.
        assertEquals(true, parse(VastDocuments.wrapper3("http://localhost/next.xml"))!!.ads!!.single().wrapper!!.followAdditionalWrappers)
    }

    @Test
    fun `a VAST with only an Error gives its errors, and what is not VAST gives null`() {
        val container = parse(VastDocuments.errorOnly)!!
        // With only a top-level Error, ads is null and the Error URLs land in errorList.
        assertNull(container.ads)
        assertEquals(listOf("http://localhost/track/no-ad?code=[ERRORCODE]"), container.errorList)
        // An empty VAST still parses, with null ads; only the text that is not VAST gives a null
        // container.
        assertNull(parse("""<VAST version="4.1"/>""")!!.ads)
        assertNull(parse("<html><body>VAST</body></html>"))
    }
}
