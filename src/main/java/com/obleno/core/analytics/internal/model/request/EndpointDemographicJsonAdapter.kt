/*
 * Converts EndpointDemographic to and from a JSON object with seven string keys such as "Make" and
 * "PlatformVersion". Writing emits all seven keys in a fixed order, passing each property value
 * through one shared string adapter. Reading fills local variables and keeps an int mask of which
 * keys were seen. If every key was seen, it calls the plain constructor; otherwise it calls a
 * reflected default-argument constructor so that absent keys take the class's defaults. That
 * reflected constructor is looked up once and cached in a volatile field.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class EndpointDemographicJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EndpointDemographic>() {
    /**
     * selectName returns an index in this order, and each index clears the matching mask bit; for
     * example, index 3 for "Timezone" clears bit 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Make", "Model", "ModelVersion",
                "Timezone", "AppVersion", "Platform", "PlatformVersion")

    /**
     * One nullable adapter serves all seven properties, so a JSON null is accepted for any of
     * them.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "make")

    /**
     * Two threads may both look the constructor up before either stores it; both find the same
     * constructor, so whichever result is kept works.
     */
    @Volatile
    private var constructorRef: Constructor<EndpointDemographic>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("EndpointDemographic").append(')')
    }

    override fun toJson(writer: JsonWriter, value: EndpointDemographic?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Make")
        stringAdapter.toJson(writer, value.make)
        writer.name("Model")
        stringAdapter.toJson(writer, value.model)
        writer.name("ModelVersion")
        stringAdapter.toJson(writer, value.modelVersion)
        writer.name("Timezone")
        stringAdapter.toJson(writer, value.timeZone)
        writer.name("AppVersion")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("Platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("PlatformVersion")
        stringAdapter.toJson(writer, value.platformVersion)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): EndpointDemographic {
        var make: String? = null
        var model: String? = null
        var modelVersion: String? = null
        var timeZone: String? = null
        var appVersion: String? = null
        var platform: String? = null
        var platformVersion: String? = null
        // Each bit cleared marks a property that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null still clears the bit, so the property becomes null
                    // rather than taking its default.
                    make = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    model = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    modelVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    timeZone = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    appVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    platform = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    platformVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 has bits 0 through 6 cleared, which happens only when all seven keys
        // appeared. For example, an object lacking only "Platform" leaves bit 5 set and takes the
        // reflective path.
        if (mask0 == 0xffffff80.toInt()) {
            return EndpointDemographic(
                make = make,
                model = model,
                modelVersion = modelVersion,
                timeZone = timeZone,
                appVersion = appVersion,
                platform = platform,
                platformVersion = platformVersion,
            )
        } else {
            // Missing properties fall back to their defaults through the synthetic constructor.
            val localConstructor: Constructor<EndpointDemographic> = this.constructorRef
                ?: EndpointDemographic::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Each bit still set in the mask tells the constructor to use that parameter's
            // default, and the trailing null fills the marker parameter.
            return localConstructor.newInstance(
                make,
                model,
                modelVersion,
                timeZone,
                appVersion,
                platform,
                platformVersion,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }
}
