/*
 * Converts a BatchItem to and from a JSON object whose only key is "BatchItem", which holds a map
 * from string keys to EventsBatch values. Writing hands the map to a Moshi map adapter. Reading
 * collects that map, skips every other key and builds the BatchItem once the object ends.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class BatchItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BatchItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("BatchItem")

    /**
     * The map adapter comes from the Moshi instance passed in, so how each EventsBatch value is
     * read or written depends on the adapters registered there.
     */
    private val eventsBatchMapAdapter: JsonAdapter<Map<String, EventsBatch>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
            EventsBatch::class.java), emptySet(), "eventsBatchMap")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("BatchItem").append(')')
    }

    override fun toJson(writer: JsonWriter, value: BatchItem?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("BatchItem")
        eventsBatchMapAdapter.toJson(writer, value.eventsBatchMap)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): BatchItem {
        var eventsBatchMap: Map<String, EventsBatch>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null under "BatchItem" throws at once; if the key appears twice, the
                // later map replaces the earlier one.
                0 -> eventsBatchMap = eventsBatchMapAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventsBatchMap", "BatchItem", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the "BatchItem" key never appeared, the map is still null and this throws instead of
        // building an item.
        return BatchItem(
            eventsBatchMap = eventsBatchMap ?: throw Util.missingProperty("eventsBatchMap", "BatchItem", reader)
        )
    }
}
