/*
 * Drives one Open Measurement ad session at a time for the ad that plays. initialize must succeed
 * first, because until then setupAndStartOmsdkTracking does nothing. Each start ends any open
 * session, builds a new one from the ad's omid verification scripts and fires loaded, impression
 * and start. The onX methods forward playback events to that session and do nothing while none is
 * open, and finishOmsdkTracking or cleanup ends it. The partner, the session and its events
 * objects are shared by these methods.
 */
package omsdk

import android.content.Context
import com.ad.core.adFetcher.model.Verification
import com.iab.omid.library.AdEvents
import com.iab.omid.library.AdSession
import com.iab.omid.library.MediaEvents
import com.iab.omid.library.Omid
import com.iab.omid.library.Partner
import com.iab.omid.library.VerificationScriptResource
import com.obleno.common.Utils
import com.obleno.omsdk.plugin.internal.OmsdkModelInterface
import java.lang.ref.WeakReference

/** The Open Measurement session of the ad that plays: one at a time, its playback events in order. */
class OmsdkModel(private val context: Context?) : OmsdkModelInterface {

    /**
     * Weak references let a listener be collected, and a cleared entry stays until removeListener
     * prunes it.
     */
    override val listeners = mutableListOf<WeakReference<OmsdkModelInterface.Listener>>()

    override var isInitialized = false
        private set

    private var partner: Partner? = null
    private var adSession: AdSession? = null
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null

    /** Activates the measurement SDK, then tells the listeners. */
    fun initialize() {
        // Without a context, isInitialized stays false.
        val context = context ?: return
        if (!Omid.isActive) Omid.activate(context.applicationContext)
        isInitialized = Omid.isActive
        // Iterates a copy so that a listener may remove itself in its callback; listeners added
        // later are not called back and can read isInitialized instead.
        if (isInitialized) listeners.toList().forEach { it.get()?.onInitializationFinish() }
    }

    override fun addListener(listener: OmsdkModelInterface.Listener) {
        // A listener already held, compared by equals, is not added twice.
        if (listeners.none { it.get() == listener }) listeners.add(WeakReference(listener))
    }

    override fun removeListener(listener: OmsdkModelInterface.Listener) {
        // Also prunes the entries whose listeners were collected.
        listeners.removeAll { it.get() == null || it.get() == listener }
    }

    /** Readies what makes the sessions: the partner, this SDK by name and version. */
    fun setupOmsdkFactories() {
        // Built once and reused until cleanup. The version is the host package's version name, or
        // "unknown" with no context or when the lookup fails.
        if (partner == null) partner = Partner(PARTNER_NAME, context?.let { Utils.getPackageVersionName(it) } ?: "unknown")
    }

    /** Starts the session of an ad, with the OM verification scripts of its [vendors]; a session still open ends first. */
    fun setupAndStartOmsdkTracking(
        vendors: List<Verification>,
        adType: String?,
        adId: String?,
        skipOffset: Double?,
        adDuration: Double,
        volume: Float,
        videoViewId: Int?
    ) {
        if (!isInitialized) return
        // Ends the previous session so that only one is open.
        finishOmsdkTracking()
        setupOmsdkFactories()
        // Keeps only verifications with apiFramework "omid" and a JavaScript resource; for
        // example, three vendors, two omid of which one lacks a script, give one script.
        val scripts = vendors.filter { it.apiFramework == "omid" }.mapNotNull { vendor ->
            vendor.javaScriptResource?.let { VerificationScriptResource(vendor.vendor, it, vendor.verificationParameters) }
        }
        // partner is set by the line above. A null adType becomes "audio".
        val session = AdSession(partner!!, adType ?: "audio", adId, scripts)
        session.registerAdView(videoViewId)
        session.start()
        adSession = session
        adEvents = AdEvents(session).apply {
            // A null skip offset is passed on as null. The impression is fired right after loaded,
            // at session start.
            loaded(skipOffset?.toFloat(), autoPlay = true)
            impressionOccurred()
        }
        // MediaEvents starts with the ad's duration and volume, which the quartile calls below
        // then build on.
        mediaEvents = MediaEvents(session).apply { start(adDuration.toFloat(), volume) }
    }

    /**
     * Each of these is a no-op while mediaEvents is null, that is before a session starts or after
     * it ends.
     */
    fun onFirstQuartile() { mediaEvents?.firstQuartile() }
    fun onMidpoint() { mediaEvents?.midpoint() }
    fun onThirdQuartile() { mediaEvents?.thirdQuartile() }
    fun onComplete() { mediaEvents?.complete() }
    fun onPause() { mediaEvents?.pause() }
    fun onResume() { mediaEvents?.resume() }
    fun onSkip() { mediaEvents?.skipped() }

    fun onError(message: String) {
        adSession?.error(message)
    }

    /** Ends the open session, if any. */
    fun finishOmsdkTracking() {
        // Finishes the session before dropping its events, so later quartile calls do nothing.
        adSession?.finish()
        adSession = null
        adEvents = null
        mediaEvents = null
    }

    /**
     * Clears the listeners as well, and the partner is rebuilt on the next setup.
     */
    fun cleanup() {
        finishOmsdkTracking()
        listeners.clear()
        partner = null
    }

    private companion object {
        const val PARTNER_NAME = "Obleno"
    }
}
