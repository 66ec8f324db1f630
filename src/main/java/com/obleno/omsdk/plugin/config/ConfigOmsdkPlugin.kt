package com.obleno.omsdk.plugin.config

/** The configuration of the measurement plug-in. */
class ConfigOmsdkPlugin
