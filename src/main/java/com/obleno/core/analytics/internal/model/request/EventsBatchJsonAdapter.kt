/*
 * Converts EventsBatch to and from a JSON object with the keys "Endpoint" and "Events". Each value
 * is handed to a nested adapter taken from the supplied Moshi instance. Reading collects both
 * fields before building the batch, and writing emits them in the same key order.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class EventsBatchJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EventsBatch>() {
    /**
     * Index order matters: selectName yields 0 for "Endpoint" and 1 for "Events", which match the
     * branches in fromJson.
     */
    private val options: Options = Options.of("Endpoint", "Events")

    private val endpointAdapter: JsonAdapter<Endpoint> = moshi.adapter(Endpoint::class.java, emptySet(),
        "endpoint")

    private val eventsAdapter: JsonAdapter<Map<String, Event>> = moshi.adapter(Types.newParameterizedType(Map::class.java,
        String::class.java, Event::class.java), emptySet(), "events")

    override fun toString(): String = "GeneratedJsonAdapter(EventsBatch)"

    override fun fromJson(reader: JsonReader): EventsBatch {
        var endpoint: Endpoint? = null
        var events: Map<String, Event>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may come in any order, and a repeated key overwrites the earlier value. A null
            // from a nested adapter throws at once rather than at construction.
            when (reader.selectName(options)) {
                0 -> endpoint = endpointAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("endpoint", "Endpoint", reader)

                1 -> events = eventsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("events", "Events", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key missing from the object throws here, after the whole object has been consumed.
        return EventsBatch(
            endpoint = endpoint ?: throw Util.missingProperty("endpoint", "Endpoint", reader),
            events = events ?: throw Util.missingProperty("events", "Events", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: EventsBatch?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The output always contains both keys, because neither property is nullable.
        writer.beginObject()
        writer.name("Endpoint")
        endpointAdapter.toJson(writer, value_.endpoint)
        writer.name("Events")
        eventsAdapter.toJson(writer, value_.events)
        writer.endObject()
    }
}
