/*
 * Holds one analytics event for JSON serialization, mapping PascalCase JSON keys onto camelCase
 * properties.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi codegen builds the adapter; eventType and timestamp have no default, so both must appear
 * in the JSON, while every other property is null when absent.
 */
@JsonClass(generateAdapter = true)
internal data class Event(
   @param:Json(name = "EventType")
   val eventType: String,
   @param:Json(name = "Attributes")
   val attributes: Map<String, Any?>? = null,
   @param:Json(name = "Metrics")
   val metrics: Map<String, Any?>? = null,
   @param:Json(name = "Timestamp")
   val timestamp: String,
   @param:Json(name = "ClientSdkVersion")
   val clientSdkVersion: String? = null,
   @param:Json(name = "AppPackageName")
   val appPackageName: String? = null,
   @param:Json(name = "AppTitle")
   val appTitle: String? = null,
   @param:Json(name = "AppVersionCode")
   val appVersionCode: String? = null,
   @param:Json(name = "SdkName")
   val sdkName: String? = null,
   @param:Json(name = "Session")
   val session: Session? = null
)
