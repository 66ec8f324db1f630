package com.ad.core.module

/** Keeps the modules' connectors and hands each new ad manager and each of its events to them. */
object ModuleManager {

    private val connectors = mutableListOf<ModuleConnector>()

    fun add(connector: ModuleConnector) = synchronized(connectors) {
        if (connector !in connectors) connectors.add(connector)
    }

    fun remove(connector: ModuleConnector) = synchronized(connectors) {
        connectors.remove(connector)
    }

    private fun each(block: (ModuleConnector) -> Unit) = synchronized(connectors) { connectors.toList() }.forEach(block)

    fun adBaseManagerCreatedWith(adBaseManager: AdBaseManagerForModules) = each { it.onReceivedAdBaseManagerForModules(adBaseManager) }

    fun notify(event: ModuleEvent) = each { it.onEventReceived(event) }
}
