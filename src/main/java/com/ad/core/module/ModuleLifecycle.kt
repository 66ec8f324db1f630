package com.ad.core.module

import kotlin.reflect.KClass

/** A module (plug-in) of the SDK, with its configuration of type [T]. */
interface ModuleLifecycle<T : Any> {
    /**
     * Gives [T]'s class at run time, since the type argument itself is erased.
     */
    val configClass: KClass<T>
    val moduleId: String
    fun validatedConfiguration(config: Any): T
    fun defaultConfiguration(): T
    fun initialize(config: T, callback: (() -> Unit)?)
    fun uninitialize()
    fun activityOnDestroy()
}
