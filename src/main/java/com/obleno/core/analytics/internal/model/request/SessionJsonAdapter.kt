/*
 * Converts a Session to and from a JSON object keyed Id, Duration, StartTimestamp and
 * StopTimestamp, handing each value to a Moshi adapter built once per instance. fromJson gathers
 * values in locals and marks which optional keys appeared in a bit mask. It then builds the
 * Session directly or, when keys were absent, through a cached reflective defaults constructor.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SessionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Session>() {
    /**
     * Index order here is the order the when branches in fromJson match: 0 Id, 1 Duration, 2
     * StartTimestamp, 3 StopTimestamp.
     */
    private val options: Options = Options.of("Id", "Duration", "StartTimestamp", "StopTimestamp")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val durationAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "duration")

    /**
     * Serves both timestamp fields, since both are nullable strings.
     */
    private val startTimestampAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "startTimestamp")

    /**
     * Looked up the first time defaults are needed and reused afterwards; Volatile makes a stored
     * value visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<Session>? = null

    override fun toString(): String = "GeneratedJsonAdapter(Session)"

    override fun fromJson(reader: JsonReader): Session {
        var id: String? = null
        var duration: Long? = null
        var startTimestamp: String? = null
        var stopTimestamp: String? = null
        // A cleared bit marks a parameter that was read and must not take its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Id has no mask bit because it is required, so an explicit null throws here and a
                // missing key throws when the Session is built.
                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "Id",
                    reader)

                1 -> {
                    duration = durationAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }

                2 -> {
                    startTimestamp = startTimestampAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }

                3 -> {
                    stopTimestamp = startTimestampAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Bits 1 to 3 track Duration, StartTimestamp and StopTimestamp; 0xfffffff1 means all three
        // were read, so the plain constructor needs no defaults.
        if (mask0 == 0xfffffff1.toInt()) {
            return Session(
                id = id ?: throw Util.missingProperty("id", "Id", reader),
                duration = duration,
                startTimestamp = startTimestamp,
                stopTimestamp = stopTimestamp
            )
        }
        // Example: input with only Id and Duration leaves mask0 at 0xfffffffd, so bits 2 and 3
        // stay set and both timestamps take Session's defaults.
        val localConstructorRef = this.constructorRef
            ?: Session::class.java.getDeclaredConstructor(String::class.java,
            Long::class.javaObjectType, String::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructorRef.newInstance(
            id ?: throw Util.missingProperty("id", "Id", reader),
            duration,
            startTimestamp,
            stopTimestamp,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: Session?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Id")
        idAdapter.toJson(writer, value_.id)
        writer.name("Duration")
        durationAdapter.toJson(writer, value_.duration)
        writer.name("StartTimestamp")
        startTimestampAdapter.toJson(writer, value_.startTimestamp)
        writer.name("StopTimestamp")
        startTimestampAdapter.toJson(writer, value_.stopTimestamp)
        writer.endObject()
    }
}
