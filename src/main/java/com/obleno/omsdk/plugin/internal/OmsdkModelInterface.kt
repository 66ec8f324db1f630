package com.obleno.omsdk.plugin.internal

import java.lang.ref.WeakReference

/** The measurement model, as the plug-in waits for it to be ready. */
interface OmsdkModelInterface {

    interface Listener {
        fun onInitializationFinish()
    }

    val isInitialized: Boolean
    val listeners: List<WeakReference<Listener>>

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
