package fr.zenrevan.nrjnetwork.model

import ui.b_2

enum class RadioShowMarketingType(val value: String) {
  @b_2("webview") Webview("webview"),
  @b_2("qualifio") Qualifio("qualifio")
}
