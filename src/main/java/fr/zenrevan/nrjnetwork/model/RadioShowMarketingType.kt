/*
 * Marketing kinds; Gson maps JSON strings to constants through SerializedName.
 */
package fr.zenrevan.nrjnetwork.model

import com.google.gson.annotations.SerializedName

enum class RadioShowMarketingType(val value: String) {
  @SerializedName("webview") Webview("webview"),
  @SerializedName("qualifio") Qualifio("qualifio")
}
