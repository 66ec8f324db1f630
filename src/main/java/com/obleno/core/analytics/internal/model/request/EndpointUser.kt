package com.obleno.core.analytics.internal.model.request

import moshi.Json
import moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EndpointUser(
   @param:Json(name = "UserId")
   val userId: String
)
