package com.ad.core.module

import com.ad.core.adBaseManager.AdEvent

/** An event of an ad manager, as handed to the modules. */
class ModuleEvent(
    override val type: AdEvent.Type,
    val adBaseManagerForModules: AdBaseManagerForModules,
    override val ad: AdDataForModules?,
    val error: Error?
) : AdEvent
