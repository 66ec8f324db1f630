/*
 * Converts EndpointLocation to and from a JSON object keyed City, Country, Latitude, Longitude,
 * PostalCode and Region. Reading matches keys through a prebuilt options table and skips any other
 * key. It records which keys appeared so that only those overwrite fields of a freshly constructed
 * EndpointLocation. Writing emits all six keys in a fixed order, sharing one String adapter and
 * one Double adapter.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class EndpointLocationJsonAdapter(moshi: Moshi) : JsonAdapter<EndpointLocation>() {
   /**
    * The position of each name is the index selectName returns, so the branches in fromJson must
    * follow this order: 0 City, 1 Country, 2 Latitude, 3 Longitude, 4 PostalCode, 5 Region.
    */
   private val options: JsonReader.Options = JsonReader.Options.of("City", "Country", "Latitude", "Longitude", "PostalCode", "Region")

   private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "city")

   /**
    * javaObjectType selects the boxed Double, so latitude and longitude can carry null.
    */
   private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "latitude")

   override fun toString(): String = "GeneratedJsonAdapter(EndpointLocation)"

   override fun fromJson(reader: JsonReader): EndpointLocation {
      reader.beginObject()
      // Each flag tells a key that was present, even with an explicit null, from a key that was
      // absent, which the value variables alone cannot.
      var cityIsSet: Boolean = false
      var latitudeIsSet: Boolean = false
      var longitudeIsSet: Boolean = false
      var postalCodeIsSet: Boolean = false
      var regionIsSet: Boolean = false
      var countryIsSet: Boolean = false
      var city: String? = null
      var country: String? = null
      var latitude: Double? = null
      var longitude: Double? = null
      var postalCode: String? = null
      var region: String? = null
      while (reader.hasNext()) {
         when (reader.selectName(this.options)) {
            -1 -> {
               // selectName returned -1 for an unknown key, so both the name and its whole value
               // are skipped.
               reader.skipName()
               reader.skipValue()
            }
            0 -> {
               city = this.stringAdapter.fromJson(reader)
               cityIsSet = true
            }
            1 -> {
               country = this.stringAdapter.fromJson(reader)
               countryIsSet = true
            }
            2 -> {
               latitude = this.doubleAdapter.fromJson(reader)
               latitudeIsSet = true
            }
            3 -> {
               longitude = this.doubleAdapter.fromJson(reader)
               longitudeIsSet = true
            }
            4 -> {
               postalCode = this.stringAdapter.fromJson(reader)
               postalCodeIsSet = true
            }
            5 -> {
               region = this.stringAdapter.fromJson(reader)
               regionIsSet = true
            }
         }
      }
      reader.endObject()
      // Absent keys keep what the no-argument constructor assigns; for example {"City":null} sets
      // city to null, while omitting Region leaves region untouched.
      val result = EndpointLocation()
      (if (!cityIsSet) result.city else city).let {
         result.city = it
      }
      (if (!countryIsSet) result.country else country).let {
         result.country = it
      }
      (if (!latitudeIsSet) result.latitude else latitude).let {
         result.latitude = it
      }
      (if (!longitudeIsSet) result.longitude else longitude).let {
         result.longitude = it
      }
      (if (!postalCodeIsSet) result.postalCode else postalCode).let {
         result.postalCode = it
      }
      (if (!regionIsSet) result.region else region).let {
         result.region = it
      }
      return result
   }

   override fun toJson(writer: JsonWriter, value: EndpointLocation?) {
      requireNotNull(value) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
      writer.beginObject()
      writer.name("City")
      this.stringAdapter.toJson(writer, value.city)
      writer.name("Country")
      this.stringAdapter.toJson(writer, value.country)
      writer.name("Latitude")
      this.doubleAdapter.toJson(writer, value.latitude)
      writer.name("Longitude")
      this.doubleAdapter.toJson(writer, value.longitude)
      writer.name("PostalCode")
      this.stringAdapter.toJson(writer, value.postalCode)
      writer.name("Region")
      this.stringAdapter.toJson(writer, value.region)
      writer.endObject()
   }
}
