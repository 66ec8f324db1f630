package com.ad.core.streaming

import com.obleno.common.AdPlayer

/** The settings of an AdStreamManager: the player to use (else the default one) and the ad's video view. */
class AdManagerStreamingSettings(
    val adPlayerInstance: AdPlayer? = null,
    val enqueueEnabled: Boolean? = null,
    val videoViewId: Int? = null
)
