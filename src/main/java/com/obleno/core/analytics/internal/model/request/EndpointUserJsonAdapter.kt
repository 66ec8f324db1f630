/*
 * Converts EndpointUser to and from a JSON object with the single key UserId. Reading skips other
 * keys and requires UserId to be present and non-null, while writing emits only that key.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

class EndpointUserJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointUser>() {
   private val options: JsonReader.Options = JsonReader.Options.of("UserId")

   private val userIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")

   override fun toString(): String = "GeneratedJsonAdapter(EndpointUser)"

   override fun fromJson(reader: JsonReader): EndpointUser {
      reader.beginObject()
      var userId: String? = null
      while (reader.hasNext()) {
         when (reader.selectName(this.options)) {
            -1 -> {
               reader.skipName()
               reader.skipValue()
            }
            // An explicit "UserId": null fails here with a JsonDataException rather than being
            // stored.
            0 -> userId = this.userIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "UserId", reader)
         }
      }
      reader.endObject()
      // A missing UserId leaves userId null and fails here, so {} is rejected while extra keys
      // beside UserId are ignored.
      return EndpointUser(userId ?: throw Util.missingProperty("userId", "UserId", reader))
   }

   override fun toJson(writer: JsonWriter, value: EndpointUser?) {
      requireNotNull(value) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
      writer.beginObject()
      writer.name("UserId")
      this.userIdAdapter.toJson(writer, value.userId)
      writer.endObject()
   }
}
