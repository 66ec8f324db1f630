/*
 * Converts an Endpoint to and from a JSON object with the keys Address, User, Demographic,
 * ChannelType and Location, using a separate adapter from Moshi for each value. Reading collects
 * values into locals and then picks one of two constructors, depending on whether ChannelType was
 * present. Writing emits all five keys in a fixed order.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class EndpointJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoint>() {
   /**
    * selectName returns a matched key's position in this list, so the when branches in fromJson
    * depend on this order; for example, 3 means ChannelType.
    */
   private val options: JsonReader.Options = JsonReader.Options.of("Address", "User", "Demographic", "ChannelType", "Location")

   private val addressAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "address")

   private val userAdapter: JsonAdapter<EndpointUser?> = moshi.adapter(EndpointUser::class.java, emptySet(), "user")

   private val demographicAdapter: JsonAdapter<EndpointDemographic?> = moshi.adapter(EndpointDemographic::class.java, emptySet(), "demographic")

   /**
    * This is a non-null String adapter, so an explicit JSON null for ChannelType throws
    * unexpectedNull instead of being stored.
    */
   private val channelTypeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "channelType")

   private val locationAdapter: JsonAdapter<EndpointLocation?> = moshi.adapter(EndpointLocation::class.java, emptySet(), "location")

   @Volatile
   private var constructorRef: Constructor<Endpoint>? = null

   override fun toString(): String = "GeneratedJsonAdapter(Endpoint)"

   override fun fromJson(reader: JsonReader): Endpoint {
      reader.beginObject()
      // A cleared bit marks a property that was read; set bits fall back to constructor defaults.
      var mask: Int = -1
      var address: String? = null
      var user: EndpointUser? = null
      var demographic: EndpointDemographic? = null
      var channelType: String? = null
      var location: EndpointLocation? = null
      while (reader.hasNext()) {
         when (reader.selectName(this.options)) {
            -1 -> {
               // A key not listed in options gives -1; skipping both its name and its whole value
               // keeps the reader aligned on the next key.
               reader.skipName()
               reader.skipValue()
            }
            0 -> address = this.addressAdapter.fromJson(reader)
            1 -> user = this.userAdapter.fromJson(reader)
            2 -> demographic = this.demographicAdapter.fromJson(reader)
            3 -> {
               channelType = this.channelTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channelType", "ChannelType", reader)
               // -9 has every bit set except bit 3 (value 8), the position of ChannelType; the
               // other four properties never change the mask.
               mask = mask and -9
            }
            4 -> location = this.locationAdapter.fromJson(reader)
         }
      }
      reader.endObject()
      // The mask equals -9 exactly when ChannelType was read, so all five values, nulls included,
      // go to the ordinary constructor.
      if (mask == -9) {
         return Endpoint(address, user, demographic, channelType as String, location)
      } else {
         // This branch runs when ChannelType was absent. Bit 3 stays set, so the synthetic
         // constructor uses the declared default instead of the null argument, and the trailing
         // null fills the marker slot. The lookup is cached in constructorRef after its first use.
         val localConstructor = this.constructorRef ?: Endpoint::class.java.getDeclaredConstructor(String::class.java, EndpointUser::class.java, EndpointDemographic::class.java, String::class.java, EndpointLocation::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)!!.also { this.constructorRef = it }
         return localConstructor.newInstance(address, user, demographic, channelType, location, mask, null)
      }
   }

   override fun toJson(writer: JsonWriter, value: Endpoint?) {
      requireNotNull(value) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
      writer.beginObject()
      writer.name("Address")
      this.addressAdapter.toJson(writer, value.address)
      writer.name("User")
      this.userAdapter.toJson(writer, value.user)
      writer.name("Demographic")
      this.demographicAdapter.toJson(writer, value.demographic)
      writer.name("ChannelType")
      this.channelTypeAdapter.toJson(writer, value.channelType)
      writer.name("Location")
      this.locationAdapter.toJson(writer, value.location)
      writer.endObject()
   }
}
