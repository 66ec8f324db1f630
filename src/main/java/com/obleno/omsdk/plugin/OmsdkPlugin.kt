/*
 * Connects the ad SDK's module system to an OMSDK measurement model. On the first initialize, the
 * singleton builds and starts an OmsdkModel and listens to it; once the model reports it is ready,
 * the singleton registers its connector with ModuleManager. The connector then turns ad events
 * (start, pause, resume, skip, quartiles, completion, errors) into calls on the model. The
 * initialized flag, the model and the saved adPlayer are shared across these calls, and
 * uninitialize undoes registration and releases the model.
 */
package com.obleno.omsdk.plugin

import com.ad.core.AdSDK
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.module.AdBaseManagerForModules
import com.ad.core.module.ModuleConnector
import com.ad.core.module.ModuleEvent
import com.ad.core.module.ModuleLifecycle
import com.ad.core.module.ModuleManager
import com.obleno.common.AdPlayer
import com.obleno.common.log.DefaultLogger
import com.obleno.omsdk.plugin.config.ConfigOmsdkPlugin
import com.obleno.omsdk.plugin.internal.OmsdkModelInterface
import omsdk.OmsdkModel
import kotlin.reflect.KClass

object OmsdkPlugin : ModuleLifecycle<ConfigOmsdkPlugin>, OmsdkModelInterface.Listener {

    init {
        DefaultLogger.d("OmsdkPlugin", "OMSDK Plugin init entered")
    }
    /**
     * Guards both directions: a repeated initialize only runs the callback, and uninitialize does
     * nothing unless initialize ran first.
     */
    private var initialized = false

    override val configClass: KClass<ConfigOmsdkPlugin> = ConfigOmsdkPlugin::class

    override val moduleId: String = "omsdk"

    override fun validatedConfiguration(config: Any): ConfigOmsdkPlugin {
        // Any config of the wrong type falls back to a default ConfigOmsdkPlugin instead of
        // failing.
        return config as? ConfigOmsdkPlugin ?: ConfigOmsdkPlugin()
    }

    override fun defaultConfiguration(): ConfigOmsdkPlugin = ConfigOmsdkPlugin()

    /**
     * The callback runs once setup returns, which can be before the model reports ready, because
     * the connector is added to ModuleManager only in onInitializationFinish.
     */
    override fun initialize(config: ConfigOmsdkPlugin, callback: (() -> Unit)?) {
        if (initialized) {
            callback?.invoke()
            return
        }
        initialized = true

        // also stores the model in the field before initialize() runs, so omsdkModel is already
        // non-null while the model starts up.
        OmsdkModel(AdSDK.getApplicationContext()).also { omsdkModel = it }.initialize()
        omsdkModel?.apply {
            addListener(this@OmsdkPlugin)
            // The model may already be ready; notify its listeners right away in that case
            if (isInitialized) {
                // When the model is already ready, every registered listener is notified here,
                // including this plugin, so the connector is added at once. Entries whose get()
                // returns null are skipped.
                listeners.forEach {
                    it.get()?.onInitializationFinish()
                }
            }
        }
        callback?.invoke()
    }

    override fun onInitializationFinish() {
        // The connector is registered with ModuleManager only here, so it cannot receive events
        // through ModuleManager before this point.
        ModuleManager.add(moduleConnector)
    }

    override fun uninitialize() {
        if (!initialized) return
        initialized = false

        // The connector is removed before the model is detached and cleaned up, and the field is
        // then set to null, so later calls through omsdkModel?. do nothing.
        ModuleManager.remove(moduleConnector)

        omsdkModel?.removeListener(this)
        omsdkModel?.cleanup()
        omsdkModel = null
    }

    /**
     * Tracking ends when the activity is destroyed, but the model and connector stay registered
     * until uninitialize.
     */
    override fun activityOnDestroy() {
        println("OmsdkPlugin finishOmsdkTracking")
        omsdkModel?.finishOmsdkTracking()
    }

    /**
     * Null before initialize and after uninitialize. Every use goes through a safe call, so events
     * arriving then are ignored.
     */
    internal var omsdkModel: OmsdkModel? = null

    internal val moduleConnector = object : ModuleConnector {

        // Saved at FirstAdWillInitialize and cleared at AllAdsCompleted. It is read only for the
        // starting volume when tracking begins.
        var adPlayer: AdPlayer? = null

        override fun onReceivedAdBaseManagerForModules(adBaseManagerForModules: AdBaseManagerForModules) {
            DefaultLogger.d("OmsdkPlugin", "AdBaseManager created - Setting up OMSDK Factories")
            // Factories are set up again each time a new AdBaseManagerForModules is received.
            omsdkModel?.setupOmsdkFactories()
        }

        override fun onEventReceived(event: ModuleEvent) {
            when (event.type) {
                AdEvent.Type.State.FirstAdWillInitialize -> {
                    DefaultLogger.d(
                        "OmsdkPlugin",
                        "Event.State.FirstAdWillInitialize --> Saving adPlayer instance"
                    )
                    adPlayer = event.adBaseManagerForModules.adPlayer
                    DefaultLogger.d("OmsdkPlugin", "AdBaseManager created")
                }
                AdEvent.Type.Other.Prepare -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.Other.Prepare")

                }
                AdEvent.Type.Other.AdAdded -> DefaultLogger.d("OmsdkPlugin", "Event.Other.AdAdded")

                AdEvent.Type.Other.VolumeChanged -> {}
                AdEvent.Type.Other.AdRemoved -> DefaultLogger.d("OmsdkPlugin", "Event.Other.AdRemoved")

                // A playback error is reported and also ends tracking, whereas Other.Error below
                // only reports it.
                AdEvent.Type.State.PlaybackError -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.PlaybackError - ${event.error?.message}")
                    // A null error or message is reported as the placeholder text, so onError
                    // always gets a string.
                    omsdkModel?.onError(event.error?.message ?: "(null message)")
                    omsdkModel?.finishOmsdkTracking()
                }
                AdEvent.Type.Other.Error -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.Other.Error - ${event.error?.message}")
                    omsdkModel?.onError(event.error?.message ?: "(null message)")
                }
                AdEvent.Type.State.NotUsed -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.NotUsed")

                }
                AdEvent.Type.State.Initialized -> DefaultLogger.d("OmsdkPlugin", "Event.State.Initialized - Ad Initialized")

                AdEvent.Type.State.ReadyForPlay ->
                    DefaultLogger.d("OmsdkPlugin", "Event.State.ReadyForPlay - Ad ${event.ad?.id} - did finish loading")

                AdEvent.Type.State.DidStartPlaying -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.DidStartPlaying - Ad ${event.ad?.id} - did start playing")
                    // Tracking starts only when the event carries an ad; without one, this event
                    // does nothing.
                    event.ad?.let { ad ->
                        omsdkModel?.setupAndStartOmsdkTracking(
                            vendors = ad.allVastVerifications,
                            adType = ad.apparentAdType(),
                            adId = ad.id,
                            skipOffset = ad.skipOffset,
                            adDuration = ad.duration ?: 24 * 60 * 60.0, // 24h in sec
                            volume = adPlayer?.volume ?: 1.0F,
                            videoViewId = event.adBaseManagerForModules.videoViewId
                        )
                    }
                }

                AdEvent.Type.State.DidResumePlaying -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.DidResumePlaying: Ad ${event.ad?.id} - did resume playing")
                    omsdkModel?.onResume()
                }

                AdEvent.Type.State.DidPausePlaying -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.DidPausePlaying - Ad ${event.ad?.id} - did pause playing")
                    omsdkModel?.onPause()
                }

                AdEvent.Type.State.DidFinishPlaying -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.DidFinishPlaying - Ad ${event.ad?.id} - did finish playing")
                    omsdkModel?.finishOmsdkTracking()
                }

                AdEvent.Type.State.AllAdsCompleted -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.AllAdsCompleted - Ad - all ads did finish playing (trigger Omsdk ad session end)")
                    // Only the player reference is dropped here; the model's tracking is ended by
                    // DidFinishPlaying, PlaybackError or activityOnDestroy.
                    adPlayer = null
                }

                AdEvent.Type.State.DidSkip -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.State.DidSkip - Ad DidSkip")
                    omsdkModel?.onSkip()
                }

                AdEvent.Type.State.AdUpdated -> DefaultLogger.d("OmsdkPlugin", "Event.State.AdUpdated: - AdUpdated")

                // Quartile and completion events are forwarded without checking which ad they
                // belong to.
                AdEvent.Type.Position.FirstQuartile -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.Position.FirstQuartile: Ad ${event.ad?.id} - first quartile")
                    omsdkModel?.onFirstQuartile()
                }

                AdEvent.Type.Position.Midpoint -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.Position.Midpoint: Ad ${event.ad?.id} - midpoint")
                    omsdkModel?.onMidpoint()
                }

                AdEvent.Type.Position.ThirdQuartile -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.Position.ThirdQuartile: Ad ${event.ad?.id} - third quartile")
                    omsdkModel?.onThirdQuartile()
                }

                AdEvent.Type.Position.Complete -> {
                    DefaultLogger.d("OmsdkPlugin", "Event.Position.Complete: Ad ${event.ad?.id} - complete")
                    omsdkModel?.onComplete()
                }

                // Unknown and any type not matched above are only logged or ignored, and nothing
                // reaches the model.
                AdEvent.Type.State.Unknown -> DefaultLogger.d("OmsdkPlugin", "Event.State.Unknown")

                else -> {}
            }
        }
    }
}
