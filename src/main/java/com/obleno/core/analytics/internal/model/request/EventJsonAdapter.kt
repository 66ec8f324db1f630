/*
 * Converts an Event to and from a JSON object of ten keys, using four adapters from Moshi that
 * several properties share by type. Reading requires EventType and Timestamp and records in a
 * bitmask which of the eight optional keys appeared. When all eight were seen it uses the primary
 * constructor; otherwise it uses a reflective constructor that fills in defaults. Writing emits
 * all ten keys in a fixed order.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

internal class EventJsonAdapter(moshi: Moshi) : JsonAdapter<Event>() {
   /**
    * Each position here is both the index matched in fromJson and, for optional keys, the mask bit
    * that gets cleared. Inserting a key shifts both.
    */
   private val options: JsonReader.Options = JsonReader.Options.of("EventType", "Attributes", "Metrics", "Timestamp", "ClientSdkVersion", "AppPackageName", "AppTitle", "AppVersionCode", "SdkName", "Session")

   /**
    * This non-null String adapter serves both EventType and Timestamp, so an explicit null for
    * either key throws unexpectedNull.
    */
   private val eventTypeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "eventType")

   /**
    * One adapter decodes both Attributes and Metrics into a map from String keys to arbitrary
    * values.
    */
   private val attributesAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "attributes")

   /**
    * This nullable String adapter is shared by ClientSdkVersion, AppPackageName, AppTitle,
    * AppVersionCode and SdkName.
    */
   private val clientSdkVersionAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "clientSdkVersion")

   private val sessionAdapter: JsonAdapter<Session?> = moshi.adapter(Session::class.java, emptySet(), "session")

   @Volatile
   private var constructorRef: Constructor<Event>? = null

   override fun toString(): String = "GeneratedJsonAdapter(Event)"

   override fun fromJson(reader: JsonReader): Event {
      reader.beginObject()
      // A cleared bit marks an optional property that was read; set bits fall back to constructor defaults.
      var mask: Int = -1
      var eventType: String? = null
      var attributes: Map<String, Any?>? = null
      var metrics: Map<String, Any?>? = null
      var timestamp: String? = null
      var clientSdkVersion: String? = null
      var appPackageName: String? = null
      var appTitle: String? = null
      var appVersionCode: String? = null
      var sdkName: String? = null
      var session: Session? = null
      while (reader.hasNext()) {
         when (reader.selectName(this.options)) {
            -1 -> {
               // Unrecognized keys have their name and full value skipped.
               reader.skipName()
               reader.skipValue()
            }
            // EventType is required and has no mask bit; if it is absent, missingProperty reports
            // it after the loop.
            0 -> eventType = this.eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventType", "EventType", reader)
            1 -> {
               attributes = this.attributesAdapter.fromJson(reader)
               // A key that is present with a JSON null still clears its bit, so the null is
               // passed on instead of being replaced by the default.
               mask = mask and -3
            }
            2 -> {
               metrics = this.attributesAdapter.fromJson(reader)
               mask = mask and -5
            }
            3 -> timestamp = this.eventTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "Timestamp", reader)
            4 -> {
               clientSdkVersion = this.clientSdkVersionAdapter.fromJson(reader)
               mask = mask and -17
            }
            5 -> {
               appPackageName = this.clientSdkVersionAdapter.fromJson(reader)
               mask = mask and -33
            }
            6 -> {
               appTitle = this.clientSdkVersionAdapter.fromJson(reader)
               mask = mask and -65
            }
            7 -> {
               appVersionCode = this.clientSdkVersionAdapter.fromJson(reader)
               mask = mask and -129
            }
            8 -> {
               sdkName = this.clientSdkVersionAdapter.fromJson(reader)
               mask = mask and -257
            }
            9 -> {
               session = this.sessionAdapter.fromJson(reader)
               mask = mask and -513
            }
         }
      }
      reader.endObject()
      // -1015 has every bit set except 1, 2 and 4 through 9, whose values sum to 1014
      // (2+4+16+32+64+128+256+512). It matches only when all eight optional keys were read,
      // because bits 0 and 3 are never cleared.
      if (mask == -1015) {
         return Event(
            eventType = eventType ?: throw Util.missingProperty("eventType", "EventType", reader),
            attributes = attributes,
            metrics = metrics,
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
            clientSdkVersion = clientSdkVersion,
            appPackageName = appPackageName,
            appTitle = appTitle,
            appVersionCode = appVersionCode,
            sdkName = sdkName,
            session = session
         )
      } else {
         // This branch runs when an optional key was missing. The bits still set tell the
         // synthetic constructor which arguments to replace with defaults, and the trailing null
         // fills the marker slot. The constructor found here is cached in constructorRef.
         val localConstructor = this.constructorRef ?: Event::class.java.getDeclaredConstructor(String::class.java, MutableMap::class.java, MutableMap::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Session::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)!!.also { this.constructorRef = it }
         return localConstructor.newInstance(
            eventType ?: throw Util.missingProperty("eventType", "EventType", reader),
            attributes,
            metrics,
            timestamp ?: throw Util.missingProperty("timestamp", "Timestamp", reader),
            clientSdkVersion, appPackageName, appTitle, appVersionCode, sdkName, session, mask, null)
      }
   }

   override fun toJson(writer: JsonWriter, value: Event?) {
      // Optional values that are null go to their adapters; whether a null key then appears
      // depends on the writer's serializeNulls setting.
      requireNotNull(value) { "value_ was null! Wrap in .nullSafe() to write nullable values." }
      writer.beginObject()
      writer.name("EventType")
      this.eventTypeAdapter.toJson(writer, value.eventType)
      writer.name("Attributes")
      this.attributesAdapter.toJson(writer, value.attributes)
      writer.name("Metrics")
      this.attributesAdapter.toJson(writer, value.metrics)
      writer.name("Timestamp")
      this.eventTypeAdapter.toJson(writer, value.timestamp)
      writer.name("ClientSdkVersion")
      this.clientSdkVersionAdapter.toJson(writer, value.clientSdkVersion)
      writer.name("AppPackageName")
      this.clientSdkVersionAdapter.toJson(writer, value.appPackageName)
      writer.name("AppTitle")
      this.clientSdkVersionAdapter.toJson(writer, value.appTitle)
      writer.name("AppVersionCode")
      this.clientSdkVersionAdapter.toJson(writer, value.appVersionCode)
      writer.name("SdkName")
      this.clientSdkVersionAdapter.toJson(writer, value.sdkName)
      writer.name("Session")
      this.sessionAdapter.toJson(writer, value.session)
      writer.endObject()
   }
}
