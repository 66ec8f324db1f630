/*
 * Wraps a string-keyed map of EventsBatch values, which a Moshi-generated adapter writes under the
 * JSON name BatchItem.
 */
package com.obleno.core.analytics.internal.model.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class BatchItem(
    @Json(name = "BatchItem") val eventsBatchMap: Map<String, EventsBatch>
)
