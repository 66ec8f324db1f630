/*
 * Round-trips the analytics request models through Moshi. The first test builds a batch keyed by
 * device and by event id and checks that the JSON uses capitalised field names. It then reads the
 * JSON back and compares it with what was built. The second test reads partial JSON to see which
 * fields get defaults, which stay null and which are required.
 */
package com.obleno.core.analytics

import android.os.Build
import com.ad.core.AdSDK
import com.obleno.core.analytics.internal.model.request.BatchItem
import com.obleno.core.analytics.internal.model.request.Endpoint
import com.obleno.core.analytics.internal.model.request.EndpointDemographic
import com.obleno.core.analytics.internal.model.request.EndpointLocation
import com.obleno.core.analytics.internal.model.request.EndpointUser
import com.obleno.core.analytics.internal.model.request.Event
import com.obleno.core.analytics.internal.model.request.EventsBatch
import com.obleno.core.analytics.internal.model.request.Session
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinpointModelsTest {

    private val moshi = Moshi.Builder().build()

    @Test
    fun `a batch is written under its JSON names and read back`() {
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        // EndpointLocation is filled through setters rather than constructor arguments.
        val location = EndpointLocation().apply { latitude = 48.9; longitude = 2.3; city = "Paris"; country = "FR" }
        val endpoint = Endpoint("device-1", EndpointUser("user-1"), EndpointDemographic(make = "Acme"), location = location)
        val event = Event("ad-start", mapOf("ad" to "42"), null, "2026-12-10T10:00:00Z", session = Session("s-1", 30, "start", "stop"))
        // Batches are keyed by endpoint address, and events within a batch by an event id.
        val batch = BatchItem(mapOf("device-1" to EventsBatch(endpoint, mapOf("e-1" to event))))

        val adapter = moshi.adapter(BatchItem::class.java)
        val json = adapter.toJson(batch)
        // ChannelType must appear in the JSON even though the endpoint never set it, so its
        // default is written out.
        listOf("\"BatchItem\"", "\"Endpoint\"", "\"Address\":\"device-1\"", "\"UserId\":\"user-1\"", "\"Make\":\"Acme\"",
            "\"ChannelType\":\"CUSTOM\"", "\"City\":\"Paris\"", "\"EventType\":\"ad-start\"", "\"Attributes\":{\"ad\":\"42\"}",
            "\"Timestamp\"", "\"Session\":{\"Id\":\"s-1\",\"Duration\":30").forEach { assertTrue(it, json.contains(it)) }

        val back = adapter.fromJson(json)!!
        val backBatch = back.eventsBatchMap.getValue("device-1")
        assertEquals(event, backBatch.events.getValue("e-1"))
        // The location is left out of the endpoint comparison and checked field by field below.
        assertEquals(endpoint.copy(location = null), backBatch.endpoint.copy(location = null))
        assertEquals("Paris", backBatch.endpoint.location!!.city)
        // A delta of 0.0 requires the latitude to come back exactly.
        assertEquals(48.9, backBatch.endpoint.location!!.latitude!!, 0.0)
    }

    @Test
    fun `absent fields take their defaults and a missing required field is refused`() {
        val demographic = moshi.adapter(EndpointDemographic::class.java).fromJson("""{"Make": "Acme"}""")!!
        assertEquals("Acme", demographic.make)
        // Demographic fields absent from the JSON take device defaults: the build's model and the
        // Android platform.
        assertEquals(Build.MODEL, demographic.model)
        assertEquals("Android", demographic.platform)

        // Explicit nulls for every endpoint field still leave channelType at CUSTOM.
        val endpoint = moshi.adapter(Endpoint::class.java).fromJson("""{"Address": null, "User": null, "Demographic": null, "Location": null}""")!!
        assertEquals("CUSTOM", endpoint.channelType)
        val event = moshi.adapter(Event::class.java).fromJson("""{"EventType": "e", "Timestamp": "t"}""")!!
        assertNull(event.session)
        assertNull(moshi.adapter(Session::class.java).fromJson("""{"Id": "s"}""")!!.duration)

        // EventType is required, and so is an EventsBatch's endpoint: leaving out either one makes
        // Moshi throw.
        assertThrows(JsonDataException::class.java) { moshi.adapter(Event::class.java).fromJson("""{"Timestamp": "t"}""") }
        assertThrows(JsonDataException::class.java) { moshi.adapter(EventsBatch::class.java).fromJson("""{"Events": {}}""") }
    }
}
