/*
 * Serves as the single public entry point of a consent SDK. A lazily created singleton holds the
 * repositories and helpers it needs, and most public methods first call readyOrThrow and then pass
 * the work to one of them. initialize marks a run as in progress under initializationEventLock and
 * moves the rest of the setup to initializeInBackground on a coroutine. onReady and onError check
 * the same flags under that lock, so each callback either runs at once or is registered as an
 * event listener. Most calls that read or change user status first call
 * multiUserSyncManager.sync(). The lateinit fields must be assigned before any method that uses
 * them runs, or Kotlin throws UninitializedPropertyAccessException.
 */
package io.didomi.sdk

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import io.didomi.sdk.apiEvents.ApiEventsRepository
import io.didomi.sdk.consent.CurrentUserStatusTransaction
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.ErrorType
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.LanguageUpdateFailedEvent
import io.didomi.sdk.events.LanguageUpdatedEvent
import io.didomi.sdk.events.SyncErrorEvent
import io.didomi.sdk.events.SyncReadyEvent
import io.didomi.sdk.events.SyncUserChangedEvent
import io.didomi.sdk.exceptions.DidomiNotReadyException
import io.didomi.sdk.functionalinterfaces.DidomiCallable
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.functionalinterfaces.DidomiVendorStatusListener
import io.didomi.sdk.lifecycle.DidomiLifecycleHandler
import io.didomi.sdk.models.CurrentUserStatus
import io.didomi.sdk.models.UserStatus
import io.didomi.sdk.user.model.UserAuth
import io.didomi.sdk.user.model.UserAuthParams
import io.didomi.sdk.user.model.UserAuthWithoutParams
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so getInstance in the companion is the only way to obtain an
 * instance; Keep stops code shrinkers from removing or renaming the class.
 */
@Keep
class Didomi private constructor() {

    /**
     * Set to true as soon as initialize gets past its guards, before the background setup runs. It
     * therefore reports that initialize was called, not that the SDK is ready, and nothing here
     * sets it back to false.
     */
    private var isInitialized = false

    /**
     * Guards isInitializeInProgress, isError and the ready checks in initialize, onReady, onError
     * and reset, so each check-then-act step in those methods sees a consistent set of flags.
     */
    private val initializationEventLock = Any()

    /**
     * Public to read and internal to write; every method that calls readyOrThrow throws
     * DidomiNotReadyException while this is false.
     */
    var isReady = false
        internal set

    /**
     * initialize clears this before each new attempt; onError runs its callback at once only when
     * this is true and no initialization is in progress.
     */
    var isError = false
        internal set

    internal lateinit var remoteFilesHelper: RemoteFilesHelper

    internal lateinit var consentRepository: ConsentRepository
    /**
     * Created lazily rather than during initialization, so setUser can record the user before the
     * SDK is ready.
     */
    internal val organizationUserRepository: OrganizationUserRepository by lazy { OrganizationUserRepository() }
    /**
     * getComponent returns this provider's component, whether or not the SDK is ready.
     */
    private val componentProvider = ComponentProvider
    lateinit var configurationRepository: ConfigurationRepository
    internal lateinit var multiUserSyncManager: MultiUserSyncManager
    /**
     * These lazy repositories let setUserAgent, setLocalProperty and the listener methods work
     * before initialize has been called.
     */
    internal val userAgentRepository: UserAgentRepository by lazy { UserAgentRepository() }
    private val localPropertiesRepository: LocalPropertiesRepository by lazy { LocalPropertiesRepository() }
    internal val eventsRepository: EventsRepository by lazy { EventsRepository() }

    internal lateinit var vendorRepository: VendorRepository
    internal lateinit var tokenRepository: TokenRepository

    internal lateinit var contextHelper: ContextHelper

    internal lateinit var syncManager: SyncManager

    internal lateinit var userRepository: UserRepository

    internal lateinit var userStatusRepository: UserStatusRepository

    lateinit var languagesHelper: LanguagesHelper

    private val lifecycleHandler = DidomiLifecycleHandler()

    internal lateinit var navigationManager: NavigationManager
    internal lateinit var uiProvider: UiProvider

    internal lateinit var userChoicesInfoProvider: UserChoicesInfoProvider
    internal lateinit var userStorageRepository: UserStorageRepository
    internal lateinit var dcsRepository: DcsRepository

    /**
     * Passed to userStorageRepository whenever per-user cached storage is checked or cleared.
     */
    internal lateinit var sharedPreferences: SharedPreferences

    /**
     * Used by updateSelectedLanguage to run language selection off the caller's thread.
     */
    internal lateinit var ioDispatcher: CoroutineDispatcher
    internal lateinit var mainDispatcher: CoroutineDispatcher
    lateinit var apiEventsRepository: ApiEventsRepository
    internal lateinit var uiStateRepository: UiStateRepository

    internal lateinit var connectivityHelper: ConnectivityHelper
    internal lateinit var httpRequestHelper: HttpRequestHelper
    internal lateinit var iabStorageRepository: IABStorageRepository
    internal lateinit var purposesTranslationsRepository: PurposesTranslationsRepository
    internal lateinit var resourcesHelper: ResourcesHelper

    /**
     * Set by reset when the SDK is not ready yet. resetComponents clears it, and so does the
     * multi-storage branch of handleOrganizationUserChange.
     */
    private var requestResetAtInitialize = false

    /**
     * Applies a change of organization user before a sync and returns whether a token is still
     * present afterwards; sync ignores the result. With sync disabled, it only publishes
     * SyncUserChangedEvent when a token exists, and it returns false. With no token, it does
     * nothing and returns false.
     */
    private fun handleOrganizationUserChange(): Boolean {

        val isSyncEnabled = configurationRepository.getConfiguration().sync.enabled

        if (!isSyncEnabled) {
            if (tokenRepository.hasToken()) {
                Log.i("Organization User changed but sync is not enabled, user status will not be updated")
                eventsRepository.publish(SyncUserChangedEvent(organizationUserRepository.getUserId()))
            }
            return false
        }

        if (tokenRepository.hasToken()) {
            var tokenStillAvailableAfterReset = true
            val isMultiStorageEnabled = MultiStorageHelper.isEnabled(configurationRepository.getConfiguration())
            if (isMultiStorageEnabled) {
                // Multi-storage keeps separate per-user storage, so only consent, user choices and
                // the reset flags are cleared here; userRepository is left alone, whereas
                // resetComponents resets it. The token is read again after the reset, and that
                // value becomes the result.
                consentRepository.reset()
                userChoicesInfoProvider.reset()
                uiStateRepository.setResetRequired(false)

                requestResetAtInitialize = false

                tokenStillAvailableAfterReset = tokenRepository.hasToken()
            } else {
                // This goes through the public reset, so while the SDK is not ready it only sets
                // requestResetAtInitialize and clears nothing.
                this@Didomi.reset()
            }

            eventsRepository.publish(SyncUserChangedEvent(organizationUserRepository.getUserId()))

            return tokenStillAvailableAfterReset
        }

        return false
    }

    /**
     * Both overloads register directly on eventsRepository with no ready check, so listeners can
     * be added before initialize.
     */
    fun addEventListener(listener: EventListener) {
        eventsRepository.addListener(listener)
    }

    fun addEventListener(listener: DidomiEventListener) {
        eventsRepository.addListener(listener)
    }

    /**
     * Builds a new CurrentUserStatus from userStatusRepository and consentRepository on each call;
     * the per-user overload calls this while a temporary user is active.
     */
    fun getCurrentUserStatus(): CurrentUserStatus {
        readyOrThrow()
        return CurrentUserStatusHelper.create(userStatusRepository, consentRepository)
    }

    /**
     * JvmOverloads generates a no-argument version for Java callers. extra is passed unchanged to
     * WebViewQuery together with the current token, context and user.
     */
    @JvmOverloads
    fun getJavaScriptForWebView(extra: String? = null): String {
        readyOrThrow()
        return WebViewQuery.getJavaScript(
            tokenRepository.getToken(),
            contextHelper.getContext(),
            userRepository.getUser(),
            extra
        )
    }

    fun getQueryStringForWebView(): String? {
        readyOrThrow()
        return WebViewQuery.getQueryString(
            tokenRepository.getToken(),
            contextHelper.getContext(),
            userRepository.getUser()
        )
    }

    /**
     * Multi-user parameters are chosen only when synchronizedUsers is non-null. An empty list
     * still yields DidomiMultiUserParameters with an empty array, while null yields plain
     * DidomiUserParameters.
     */
    @JvmOverloads
    fun setUser(
        userAuthParams: UserAuthParams,
        synchronizedUsers: List<UserAuthParams>? = null,
        activity: FragmentActivity? = null,
        isUnderage: Boolean? = null,
        dcsUserAuth: UserAuthParams? = null
    ) {
        setUser(
            synchronizedUsers?.let {
                DidomiMultiUserParameters(
                    userAuth = userAuthParams,
                    synchronizedUsers = it.toTypedArray(),
                    activity = activity,
                    isUnderage = isUnderage,
                    dcsUserAuth = dcsUserAuth
                )
            } ?: DidomiUserParameters(
                userAuth = userAuthParams,
                activity = activity,
                isUnderage = isUnderage,
                dcsUserAuth = dcsUserAuth,
            )
        )
    }

    /**
     * Shortcut for a user known only by an id: the id is wrapped in UserAuthWithoutParams and no
     * DCS user auth is set.
     */
    @JvmOverloads
    fun setUser(organizationUserId: String, activity: FragmentActivity? = null, isUnderage: Boolean? = null) {

        setUser(
            DidomiUserParameters(
                userAuth = UserAuthWithoutParams(organizationUserId),
                activity = activity,
                isUnderage = isUnderage
            )
        )
    }

    /**
     * Each null set is passed through as null in UserStatusUpdate, with source "external". Unlike
     * the boolean overload, this one does not call multiUserSyncManager.sync() first, and it
     * returns consentRepository.updateStatus's result.
     */
    fun setUserStatus(
        enabledConsentPurposeIds: Set<String>?,
        disabledConsentPurposeIds: Set<String>?,
        enabledLIPurposeIds: Set<String>?,
        disabledLIPurposeIds: Set<String>?,
        enabledConsentVendorIds: Set<String>?,
        disabledConsentVendorIds: Set<String>?,
        enabledLIVendorIds: Set<String>?,
        disabledLIVendorIds: Set<String>?
    ): Boolean {
        readyOrThrow()
        return consentRepository.updateStatus(
            UserStatusUpdate(
                purposesConsentEnabled = enabledConsentPurposeIds,
                purposesConsentDisabled = disabledConsentPurposeIds,
                purposesLIEnabled = enabledLIPurposeIds,
                purposesLIDisabled = disabledLIPurposeIds,
                vendorsConsentEnabled = enabledConsentVendorIds,
                vendorsConsentDisabled = disabledConsentVendorIds,
                vendorsLIEnabled = enabledLIVendorIds,
                vendorsLIDisabled = disabledLIVendorIds,
                canUpdateConsent = true,
                source = "external"
            )
        )
    }

    /**
     * The multi-user sync runs before the regulation check, so it also happens when the method
     * returns early for Regulation.NONE. Any view other than VIEW_VENDORS opens
     * PreferencesPage.None; that includes null, VIEW_PURPOSES and
     * VIEW_SENSITIVE_PERSONAL_INFORMATION.
     */
    @JvmOverloads
    fun showPreferences(activity: FragmentActivity?, view: String? = null) {
        readyOrThrow()

        multiUserSyncManager.sync()

        if (configurationRepository.getRegulation() == Regulation.NONE) {
            Log.w("User consent is not required, preferences will not be shown")
            return
        }

        navigationManager.showPreferences(activity, if (view == VIEW_VENDORS) PreferencesPage.Vendors else PreferencesPage.None)
    }

    /**
     * Reads another user's cached status without switching users for good. It saves the current
     * organization user, sets userAuth as a temporary one, resets consentRepository, reads the
     * status, then restores the saved user and resets again. It returns null when multi-storage is
     * off or when no cache exists for userAuth.
     */
    fun getCurrentUserStatus(userAuth: UserAuth): CurrentUserStatus? {
        readyOrThrow()

        if (!MultiStorageHelper.isEnabled(configurationRepository.getConfiguration())) {
            Log.e("Multi-Storage feature must be activated to use this method")
            return null
        }

        if (!userStorageRepository.hasCache(sharedPreferences, userAuth)) {
            Log.d("No cache data available for: $userAuth")
            return null
        }

        multiUserSyncManager.sync()

        // save must come before setTemporaryUserAuth so that restore can bring back the previous
        // user afterwards.
        organizationUserRepository.save()
        organizationUserRepository.setTemporaryUserAuth(userAuth)

        consentRepository.reset()

        val userStatus = getCurrentUserStatus()

        organizationUserRepository.restore()
        // The second reset comes after restore, so consentRepository is not left holding state
        // that was read for userAuth.
        consentRepository.reset()

        return userStatus
    }

    /**
     * Passes four category-wide flags (purpose consent, purpose legitimate interest, vendor
     * consent, vendor legitimate interest) to consentRepository with source "external".
     * setUserAgreeToAll and setUserDisagreeToAll call this with all true or all false.
     */
    fun setUserStatus(
        purposesConsentStatus: Boolean,
        purposesLIStatus: Boolean,
        vendorsConsentStatus: Boolean,
        vendorsLIStatus: Boolean
    ): Boolean {
        readyOrThrow()

        multiUserSyncManager.sync()

        return consentRepository.updateStatus(
            purposesConsentStatus,
            purposesLIStatus,
            vendorsConsentStatus,
            vendorsLIStatus,
            "external"
        )
    }

    /**
     * Set the user against which to save / retrieve the consent, synced right away if the SDK is ready
     */
    fun setUser(parameters: DidomiUserParameters) {
        // Works both before and after initialization. The user is always stored in
        // organizationUserRepository, but the multi-user sync, the clearing of user storage and
        // the new sync happen only when the SDK is ready.
        Log.d("setUser: ${parameters.userAuth.id}")
        if (ready()) {
            multiUserSyncManager.sync()
        }

        Log.d("continue setUser: ${parameters.userAuth.id}")
        organizationUserRepository.apply {
            setUserAuth(parameters.userAuth)
            setDcsUserAuth(parameters.dcsUserAuth)
            // A null isUnderage skips setUnderage, so the value stored earlier stays unchanged.
            parameters.isUnderage?.let {
                setUnderage(it)
            }

            (parameters as? DidomiMultiUserParameters)
                ?.let {
                    // Only DidomiMultiUserParameters carry synchronized users and
                    // overrideMainStorage; plain parameters leave both values as they were.
                    setSynchronizedUsers(it.synchronizedUsers)
                    setOverrideMainStorage(it.overrideMainStorage)
                }
        }

        if (ready()) {
            // Stored user data is cleared before the non-blocking sync, which runs
            // handleOrganizationUserChange for the new user and, when an activity is given, sets
            // up the UI once SyncReadyEvent arrives.
            userStorageRepository.clearStorage(sharedPreferences)

            sync(false, parameters.activity)
        }
    }

    /**
     * Register listener for specific vendor id
     */
    fun addVendorStatusListener(id: String, listener: DidomiVendorStatusListener) {
        // Before the SDK is ready, registration is deferred through onReady, because
        // registerVendorStatusListener calls getCurrentUserStatus, which throws while the SDK is
        // not ready.
        if (ready()) {
            registerVendorStatusListener(id, listener)
        } else {
            onReady { registerVendorStatusListener(id, listener) }
        }
    }

    fun clearAllUsers() {
        readyOrThrow()

        if (!MultiStorageHelper.isEnabled(configurationRepository.getConfiguration())) {
            Log.e("Multiple storage is not enabled, `clearUser()` will be called instead")
            clearUser()
            return
        }

        multiUserSyncManager.sync()

        // Removes the storage of every cached user, then clearUser clears the current user and its
        // consent; clearUser runs its own multi-user sync again.
        userStorageRepository.clear(sharedPreferences)
        clearUser()
    }

    /**
     * Syncs pending multi-user and DCS data first. It then clears stored user data, the token, the
     * organization user and the user, and finally clears consent with source "external".
     */
    fun clearUser() {
        readyOrThrow()

        multiUserSyncManager.sync()

        dcsRepository.sync()

        userStorageRepository.clearUser(sharedPreferences)

        tokenRepository.clear()

        organizationUserRepository.clear()

        userRepository.reset()

        consentRepository.clearAll(
            canUpdateConsent = true,
            source = "external"
        )
    }

    fun forceShowNotice(activity: FragmentActivity?) {
        readyOrThrow()

        multiUserSyncManager.sync()

        navigationManager.forceShowNotice(activity)
    }

    fun getApplicableRegulation(): Regulation {
        readyOrThrow()
        return configurationRepository.getRegulation()
    }

    /**
     * Only logs an error when called before the SDK is ready; it still returns the component and
     * never throws.
     */
    internal fun getComponent(): Component {
        if (!this@Didomi.isReady) {
            Log.e("Injection Component requested while Didomi is not initialized!")
        }

        return componentProvider.component
    }

    fun getDeviceType(): DeviceType {
        readyOrThrow()

        return if (contextHelper.isConnectedTv()) {
            DeviceType.ConnectedTv
        } else {
            DeviceType.Mobile
        }
    }

    fun getHasAnyStatus(): Boolean {
        readyOrThrow()

        return consentRepository.hasAnyStatus()
    }

    fun getIabVendorCount(): Int {
        readyOrThrow()

        return vendorRepository.getIabCount()
    }

    fun getNonIabVendorCount(): Int {
        readyOrThrow()

        return vendorRepository.getNonIabCount()
    }

    /**
     * Returns null when vendorRepository has no purpose with this id; otherwise the result is
     * converted with toPurpose.
     */
    fun getPurpose(purposeId: String): Purpose? {
        readyOrThrow()

        return vendorRepository.getPurpose(purposeId)?.toPurpose()
    }

    fun getRequiredPurposeIds(): Set<String> {
        readyOrThrow()

        return vendorRepository.getRequiredPurposeIds()
    }

    fun getRequiredPurposes(): Set<Purpose> {
        readyOrThrow()

        // The converted purposes are collected into a new set, so equal results after conversion
        // collapse into one entry; getRequiredVendors works the same way.
        return vendorRepository.getRequiredPurposes().map { it.toPurpose() }.toSet()
    }

    fun getRequiredVendorIds(): Set<String> {
        readyOrThrow()

        return vendorRepository.getRequiredVendorIds()
    }

    fun getRequiredVendors(): Set<Vendor> {
        readyOrThrow()

        return vendorRepository.getRequiredVendors().map { it.toVendor() }.toSet()
    }

    fun getText(key: String): Map<String, String> {
        readyOrThrow()

        return languagesHelper.getTexts(key)
    }

    fun getTotalVendorCount(): Int {
        readyOrThrow()

        return vendorRepository.getTotalCount()
    }

    fun getTranslatedText(key: String): String {
        readyOrThrow()

        return languagesHelper.getTranslatedText(key)
    }

    fun getUserStatus(): UserStatus {
        readyOrThrow()

        return userStatusRepository.getUserStatus()
    }

    fun getVendor(vendorId: String): Vendor? {
        readyOrThrow()

        return vendorRepository.getVendor(vendorId)?.toVendor()
    }

    fun hideNotice() {
        readyOrThrow()

        navigationManager.hideNotice()
    }

    fun hidePreferences() {
        readyOrThrow()

        navigationManager.hidePreferences()
    }

    /**
     * Syncs first if the SDK is already ready. Then, under the lock, it refuses to start while
     * another initialization is running or while the notice or preferences are shown. Otherwise it
     * clears isError, marks the run as in progress, clears ErrorReporter and sets isInitialized.
     * The method returns before setup finishes, so callers learn the outcome through onReady or
     * onError.
     */
    fun initialize(application: Application, parameters: DidomiInitializeParameters) {
        if (ready()) {
            multiUserSyncManager.sync()
        }

        synchronized (initializationEventLock) {
            if (isInitializeInProgress) {
                Log.w("Not initializing the SDK as an initialization is already in progress.")
                return
            }

            // we don't call notice & preferences visible methods if the SDK is not ready
            // or else it will crash
            if (ready() && (isNoticeVisible() || isPreferencesVisible())) {
                Log.w("Not initializing the SDK as UI is already displayed. Close all UI elements before initializing again.")
                return
            }
            isError = false
            isInitializeInProgress = true
        }
        ErrorReporter.clear()
        isInitialized = true

        // A new scope is created on each call and is not kept, so nothing here cancels the
        // launched setup.
        CoroutineScope(Dispatchers.Default).launch {
            initializeInBackground(parameters, this@Didomi, application)
        }
    }

    fun isConsentRequired(): Boolean {
        readyOrThrow()

        return ConsentRequirement.isRequired(configurationRepository)
    }

    fun isInitialized(): Boolean {
        return isInitialized
    }

    /**
     * Written only under initializationEventLock in this class. While it is true, onReady and
     * onError register listeners instead of calling back at once, and initialize refuses to start
     * another run.
     */
    internal var isInitializeInProgress = false

    fun isNoticeVisible(): Boolean {
        readyOrThrow()

        return uiProvider.isNoticeVisible()
    }

    fun isPreferencesVisible(): Boolean {
        readyOrThrow()

        return uiProvider.isPreferencesVisible()
    }

    fun isUserConsentStatusPartial(): Boolean {
        readyOrThrow()

        return consentRepository.isConsentPartial()
    }

    fun isUserLegitimateInterestStatusPartial(): Boolean {
        readyOrThrow()

        return consentRepository.isLegitimateInterestPartial()
    }

    fun isUserStatusPartial(): Boolean {
        readyOrThrow()

        return consentRepository.isStatusPartial()
    }

    fun loadUserStatuses(users: Array<DidomiUserParameters>, callback: UserStatusCallback) {
        readyOrThrow()

        multiUserSyncManager.loadUserStatuses(users, callback)
    }

    /**
     * Triggers a callback if an error occured while initializing the SDK
     */
    fun onError(callback: DidomiCallable) {
        // A listener is registered whenever initialization is running or has not failed, including
        // after a success. The callback itself runs outside the lock, so user code never runs
        // while initializationEventLock is held.
        val isInitializationError = synchronized (initializationEventLock) {
            if (!isInitializeInProgress && isError) {
                true
            } else {
                eventsRepository.addListener(CallbackErrorListener(callback))
                false
            }
        }
        if (isInitializationError) {
            callback.call()
        }
    }

    /**
     * Triggers a callback when the SDK is ready or immediately if already ready
     */
    fun onReady(callback: DidomiCallable) {
        // While an initialization is in progress, even an SDK that was ready before registers a
        // listener, so the callback waits for the current run to finish.
        val isSdkAlreadyReady = synchronized (initializationEventLock) {
            if (!isInitializeInProgress && this@Didomi.ready()) {
                true
            } else {
                eventsRepository.addListener(CallbackReadyListener(callback))
                false
            }
        }
        if (isSdkAlreadyReady) {
            callback.call()
        }
    }

    /**
     * Syncs first, then gives the transaction the live repositories.
     */
    fun openCurrentUserStatusTransaction(): CurrentUserStatusTransaction {
        readyOrThrow()
        multiUserSyncManager.sync()
        return CurrentUserStatusTransaction(
            consentRepository,
            userStatusRepository,
            vendorRepository
        )
    }

    fun openCurrentUserTransaction(): CurrentUserStatusTransaction {
        return openCurrentUserStatusTransaction()
    }

    internal fun ready(): Boolean {
        return this.isReady
    }

    internal fun readyOrThrow() {
        // Every public method that needs configuration or consent data goes through this check.
        if (!this.ready()) {
            throw DidomiNotReadyException()
        }
    }

    /**
     * Remove the event listener
     * @param listener The Event Listener
     */
    fun removeEventListener(listener: DidomiEventListener) {
        // setupUIOnSyncReady passes an EventListener here, so such listeners are removed through
        // this same overload.
        eventsRepository.removeListener(listener)
    }

    /**
     * Remove the vendor listener
     * @param id The Vendor ID
     */
    fun removeVendorStatusListener(id: String) {
        // Before the SDK is ready, removal is deferred through onReady, which keeps its order
        // relative to an earlier deferred addVendorStatusListener.
        if (ready()) {
            eventsRepository.removeVendorListener(id)
        } else {
            onReady { eventsRepository.removeVendorListener(id) }
        }
    }

    /**
     * Reset all user consent, or request the reset at initialization if the SDK is not ready
     */
    fun reset() {
        // When the SDK is ready, consent is cleared at once; otherwise only the pending-reset flag
        // is set. Both paths run under initializationEventLock.
        synchronized(initializationEventLock) {
            if (ready()) {
                resetComponents()
            } else {
                requestResetAtInitialize = true
            }
        }
    }

    /**
     * Converts the whole status into a UserStatusUpdate. When userStatusRepository returns null,
     * nothing is updated and the method returns false.
     */
    fun setCurrentUserStatus(currentUserStatus: CurrentUserStatus): Boolean {
        readyOrThrow()

        multiUserSyncManager.sync()
        val userStatusUpdate = userStatusRepository.fromCurrentUserStatus(currentUserStatus)

        return if (userStatusUpdate != null) {
            consentRepository.updateStatus(
                userStatusUpdate.purposesConsent,
                userStatusUpdate.purposesLI,
                userStatusUpdate.vendorsConsent,
                userStatusUpdate.vendorsLI,
                userStatusUpdate.purposesConsentIds,
                userStatusUpdate.purposesLIIds,
                userStatusUpdate.vendorsConsentIds,
                userStatusUpdate.vendorsLIIds,
                null,
                canUpdateConsent = true,
                source = "external"
            )
        } else {
            false
        }
    }

    /**
     * These three setters have no ready check and can be called before initialize.
     */
    fun setLocalProperty(key: String, value: Any?) {
        localPropertiesRepository.set(key, value)
    }

    fun setLogLevel(minLevel: Int) {
        Log.setLevel(minLevel)
    }

    fun setUserAgent(name: String, version: String) {
        userAgentRepository.set(name, version)
    }

    /**
     * Returns the result of the boolean setUserStatus, so it throws DidomiNotReadyException before
     * the SDK is ready; the same holds for setUserDisagreeToAll.
     */
    fun setUserAgreeToAll(): Boolean {
        return setUserStatus(
            purposesConsentStatus = true,
            purposesLIStatus = true,
            vendorsConsentStatus = true,
            vendorsLIStatus = true
        )
    }

    fun setUserDisagreeToAll(): Boolean {
        return setUserStatus(
            purposesConsentStatus = false,
            purposesLIStatus = false,
            vendorsConsentStatus = false,
            vendorsLIStatus = false
        )
    }

    /**
     * A null activity returns before anything else runs. Calling from a thread other than the main
     * thread only logs an error and continues. The lifecycle handler is attached whether or not
     * the SDK is ready.
     */
    fun setupUI(activity: FragmentActivity?) {
        if (activity == null) {
            Log.w("Activity passed to setupUI is null")
            return
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("IMPORTANT: you are calling the setupUI method from a thread other than the main thread. This method must be called from the main thread to prevent unexpected issues.")
        }

        if (ready()) {
            multiUserSyncManager.sync()
        }

        lifecycleHandler.attach(activity)
    }

    /**
     * This and shouldUserStatusBeCollected both return consentRepository.shouldCollect().
     */
    fun shouldConsentBeCollected(): Boolean {
        readyOrThrow()

        return consentRepository.shouldCollect()
    }

    fun shouldUserStatusBeCollected(): Boolean {
        readyOrThrow()

        return consentRepository.shouldCollect()
    }

    fun showNotice(activity: FragmentActivity?) {
        readyOrThrow()

        multiUserSyncManager.sync()

        navigationManager.showNotice(activity)
    }

    /**
     * Synchronize the configuration and user consent
     * @param blocking Whether this call should be blocking or asynchronous
     * @param activity An instance of the active [FragmentActivity], to display UI elements.
     */
    internal fun sync(blocking: Boolean, activity: FragmentActivity? = null) {
        // Order matters: the change of organization user is handled first, so any reset happens
        // before syncing. DCS sync runs only when the token has a DCS user. The one-shot UI
        // listener is registered before the sync starts, so it is already in place when
        // SyncReadyEvent is published.
        handleOrganizationUserChange()

        if (tokenRepository.hasDcsUser()) {
            dcsRepository.sync()
        }

        activity?.let { setupUIOnSyncReady(it) }

        if (blocking) {
            syncManager.syncBlocking()
        } else {
            syncManager.syncAsync()
        }
    }

    /**
     * Only the ready check throws in the caller's thread. The language is selected on
     * ioDispatcher, and the outcome is reported only as a LanguageUpdatedEvent or
     * LanguageUpdateFailedEvent; for example, a valid code that is not enabled yields NotEnabled
     * and a failed event that names that code.
     */
    fun updateSelectedLanguage(languageCode: String) {
        readyOrThrow()

        CoroutineScope(ioDispatcher).launch {
            val result = languagesHelper.selectLanguage(languageCode)
            val event = when (result) {
                LanguageUpdateResult.InvalidCode -> {
                    val errorMessage = "Language code $languageCode is not valid"
                    Log.w(errorMessage)
                    LanguageUpdateFailedEvent(errorMessage)
                }
                LanguageUpdateResult.NotEnabled -> {
                    val errorMessage = "Language code $languageCode is not enabled in the SDK"
                    Log.w(errorMessage)
                    LanguageUpdateFailedEvent(errorMessage)
                }
                LanguageUpdateResult.Success -> {
                    // Cached purpose translations are dropped before the vendors are refreshed, so
                    // both then use the newly selected language.
                    purposesTranslationsRepository.clear()
                    // We refresh the vendors with their new translations
                    vendorRepository.refresh()
                    LanguageUpdatedEvent(languagesHelper.getLanguage())
                }
            }
            eventsRepository.publish(event)
        }
    }

    /**
     * Looks up the vendor in the current status. The previous value passed along is null when
     * consentRepository reports a vendor consent for the id; otherwise it is the vendor's enabled
     * flag. When addVendorListener returns false, this is only logged.
     */
    private fun registerVendorStatusListener(id: String, listener: DidomiVendorStatusListener) {
        val vendorStatus = getCurrentUserStatus().vendors[id]
        if (vendorStatus != null) {
            val previousValue = if (consentRepository.hasVendorConsent(id)) null else vendorStatus.enabled
            if (!eventsRepository.addVendorListener(vendorStatus.id, previousValue, listener)) {
                Log.w("Listener for vendor with id '$id' not added")
            }
        } else {
            Log.w("Vendor with id '$id' not found")
        }
    }

    /**
     * Clears consent, user choices and the user, marks the UI reset as not required and clears the
     * pending-reset flag; reset calls this only after checking that the SDK is ready.
     */
    private fun resetComponents() {
        readyOrThrow()
        multiUserSyncManager.sync()
        consentRepository.clear()
        userChoicesInfoProvider.reset()
        userRepository.reset()

        uiStateRepository.setResetRequired(false)

        requestResetAtInitialize = false
    }

    /**
     * One-shot listener that removes itself on the first SyncReadyEvent or SyncErrorEvent. Only
     * SyncReadyEvent calls setupUI, which then runs on whatever thread publishes the event.
     */
    private fun setupUIOnSyncReady(activity: FragmentActivity) {
        addEventListener(object : EventListener {
            override fun syncReady(event: SyncReadyEvent) {
                removeEventListener(this)
                setupUI(activity)
            }

            override fun syncError(event: SyncErrorEvent) {
                removeEventListener(this)
            }
        })
    }

    /**
     * A DidomiInitializationException carries its own event, which is published as it is; any
     * other exception is published as an ErrorEvent of type INITIALIZATION_ERROR with the
     * exception's message, which may be null.
     */
    private fun onInitializationException(exception: Exception) {
        Log.e("Unable to initialize the SDK", exception)
        ErrorReporter.report("SDK encountered an error")
        when (exception) {
            is DidomiInitializationException -> eventsRepository.publish(exception.event)
            else -> eventsRepository.publish(ErrorEvent(exception.message, ErrorType.INITIALIZATION_ERROR))
        }
    }

    private fun preparePageViewEvent(application: Application) {
        // Each page view that PageViewTracker reports for the application is sent through
        // apiEventsRepository.
        PageViewTracker.track(application, object : PageViewTracker.Callback {
            override fun onPageView() {
                apiEventsRepository.sendPageView()
            }
        })
    }

    companion object {
        /**
         * getInstance creates the instance on its first call; after clearInstance, the next
         * getInstance builds a fresh, uninitialized instance.
         */
        private var currentInstance: Didomi? = null

        @JvmStatic
        fun clearInstance() {
            currentInstance = null
        }

        @JvmStatic
        fun getInstance(): Didomi {
            if (currentInstance == null) {
                currentInstance = Didomi()
            }
            return currentInstance!!
        }

        const val VIEW_PURPOSES = "purposes"

        /**
         * Equal to VIEW_PURPOSES, so passing it to showPreferences opens PreferencesPage.None, the
         * same page as null.
         */
        const val VIEW_SENSITIVE_PERSONAL_INFORMATION = VIEW_PURPOSES
        const val VIEW_VENDORS = "vendors"
    }
}
