/*
 * Fetches a VAST ad tree for one AdRequest and reports the ads found. requestAds or requestAdsList
 * first checks the request host, then requestVastNode fetches the request URI, parses the answer
 * into child AdTreeNodes and follows each wrapper's tag URI recursively, recording an error on any
 * node that fails. A Phaser counts open fetches, and when the last one finishes processFinalAdTree
 * walks the finished tree. It builds one AdDataImpl per inline leaf with its wrapper chain, groups
 * VAST error URLs by ad index and fires wrapper error tags. Two adapters reshape the common
 * four-argument result for each public entry point.
 */
package com.ad.core.adFetcher

import com.ad.core.AdSDK
import com.ad.core.AdvertisementSettings
import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.adFetcher.model.Wrapper
import com.ad.core.adManager.AdManager
import com.ad.core.macro.MacroContext
import com.ad.core.macro.internal.replaceMacros
import com.ad.core.module.AdDataForModules
import com.ad.core.utils.phone.ResultIO
import com.obleno.common.SDKError
import com.obleno.common.Utils
import com.obleno.common.analytics.AnalyticsCollector
import com.obleno.common.analytics.AnalyticsEvent
import com.obleno.common.macro.VASTErrorCode
import adevents.adEventParams
import com.ad.core.adBaseManager.AdBaseManager
import fetcher.AdFetcherManager
import fetcher.AdFetcherManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import playerinfo.PlayerInfoFormatter
import java.net.URL
import java.util.UUID
import java.util.concurrent.Phaser
import kotlin.math.max

class AdRequestConnection(val adRequest: AdRequest) {

    companion object {
        /**
         * Response header whose first value updateXPaidValue copies into AdSDK.xpaid.
         */
        const val XPAID_HEADER_KEY = "aw_0_awz.xpaid"

        /**
         * Returns a context for one child request: the given context plus the blocked categories
         * of that child's wrapper, so categories build up along a wrapper chain.
         */
        fun applyBlockedCategories(macroContext: MacroContext, wrapper: Wrapper?): MacroContext {
            // Works on a copy because the same context is passed to every sibling node; if copying
            // fails, the original comes back without the wrapper's categories.
            val deepCopy = Utils.deepCopy(macroContext) ?: return macroContext
            // With no wrapper or no category list, the untouched original is returned and the copy
            // is dropped.
            val blockedAdCategories = wrapper?.blockedAdCategories ?: return macroContext
            val categories = mutableListOf<List<String>>().apply {
                blockedAdCategories.forEach {
                    // Each entry holds a comma-separated value, so " a, ,b" becomes ["a", "b"];
                    // entries with a null value add nothing.
                    val innerList = it.value?.split(",")
                        ?.map { s -> s.trim() }
                        ?.filter { s -> s.isNotEmpty() }
                    if (innerList != null) {
                        add(innerList)
                    }
                }
            }.flatten()
            // Existing categories come first, then this wrapper's, with duplicates kept.
            deepCopy.blockedAdCategories = mutableListOf<String>().apply {
                deepCopy.blockedAdCategories?.let { addAll(it) }
                addAll(categories)
            }.toList()
            return deepCopy
        }
    }

    /**
     * Runs once, after every fetch has finished. It turns the tree into the handler's four
     * results: ads, error URLs by ad index, an error only when no ad was found, and the root's raw
     * response.
     */
    private fun processFinalAdTree(
        root: AdTreeNode,
        responseHandler: (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit
    ) {
        // Pre-order, depth-first, so ads are numbered in document order and each error list lands
        // before the ad that follows it.
        val allNodes = root.getAllNodes()
        // Starts at -1 so errors seen before any ad go to index 0. After the first inline ad,
        // adCount is 0 and later errors go to index 1.
        var adCount = -1
        val errorResult = LinkedHashMap<Int, MutableList<String>>()
        val adDataList = mutableListOf<AdDataImpl>()
        for (node in allNodes) {
            val nodeContent = node.content

            // Handle errors; they are attached to the index of the next ad
            if (nodeContent != null) {
                val errorList = nodeContent.errors
                if (errorList != null && errorList.isNotEmpty()) {
                    val errorIndex = adCount + 1
                    if (errorResult[errorIndex] == null) {
                        errorResult[errorIndex] = mutableListOf()
                    }

                    // Every error URL gathered from VAST documents is expanded with this one code,
                    // whatever made the node fail.
                    val macroMap = buildErrorContext(VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER)

                    errorList.forEach { error ->
                        errorResult[errorIndex]?.add(
                            error.replaceMacros(
                                macroMap
                            )
                        )
                    }
                }
            }


            // Handle ads
            val isLeaf = node.children == null
            // Only leaves can hold an inline ad; interior nodes were wrappers whose tags were
            // followed.
            if (!isLeaf) continue

            val adNodeContent = nodeContent as? AdTreeNode.NodeContent.AdNodeContent
            val ad = adNodeContent?.ad

            // Leaves without an inline ad, such as wrappers that failed, are skipped and give no
            // AdDataImpl.
            if (ad?.inLine != null) {
                // We need an ads-chain, to populate Ad#wrappers
                var current: AdTreeNode? = node
                // Ancestors are gathered nearest first, so wrappers is ordered from the innermost
                // wrapper to the outermost; the root has no AdNodeContent and is dropped by
                // mapNotNull.
                var adChain = mutableListOf<AdTreeNode>()
                do {
                    current = current?.parent
                    if (current != null) {
                        adChain.add(current)
                    }
                } while (current != null)

                val wrappers = adChain.mapNotNull {
                    (it.content as? AdTreeNode.NodeContent.AdNodeContent)?.ad
                }.toMutableList()

                // Incremented only after this node's own errors were filed, so an inline node's
                // errors go to its own index.
                adCount++

                val adData = AdDataImpl(
                    id = ad.id,
                    inline = ad,
                    wrappers = wrappers
                )
                adDataList.add(adData)
            }
        }

        // A leaf carries an error when its fetch, parse or wrapper checks failed.
        val leaves = root.getLeaves()
        for (leaf in leaves) {
            val error = leaf.error ?: continue
            val macroMap = buildErrorContext(error.sdkErrorCode.vastErrorCode())

            // Should fire all errors in wrapper tree
            for (node in generateSequence(leaf) { it.parent }) {
                val adNodeContent = node.content as? AdTreeNode.NodeContent.AdNodeContent ?: continue
                val ad = adNodeContent.ad ?: continue
                val wrapper = ad.wrapper ?: continue
                val errorXMLTags = wrapper.errors ?: continue
                errorXMLTags.forEach { errorXMLTag ->
                    adFetcherManager.fireWithMacroExpansion(errorXMLTag, macroMap)
                }
            }
        }

        // The handler is always called on the Main dispatcher. The first leaf error is passed only
        // when no ad was built at all.
        CoroutineScope(Dispatchers.Main).launch {
            responseHandler(
                adDataList,
                if (errorResult.isEmpty()) null else errorResult,
                leaves.firstNotNullOfOrNull { it.error }.takeIf { adDataList.isEmpty() },
                root.response
            )
        }
    }

    /**
     * Copies the response's header value into AdSDK.xpaid, but only when the answer contained at
     * least one inline ad.
     */
    private fun updateXPaidValue(
        nodes: ArrayList<AdTreeNode>?,
        response: Pair<String, Map<String, List<String>>>?
    ) {
        try {
            val headers = response?.second
            // Map.getValue throws when the header is absent; the catch below then leaves
            // AdSDK.xpaid as it was.
            val xpaidHeader = headers?.getValue(XPAID_HEADER_KEY)

            if (xpaidHeader != null && xpaidHeader.isNotEmpty()) {
                val inLineNodes = nodes?.filter {
                    val ad = it.content?.ad
                    ad?.inLine != null
                }

                inLineNodes?.takeIf { it.isNotEmpty() }?.let {
                    // Only the first value of a repeated header is kept.
                    AdSDK.xpaid = xpaidHeader[0]
                    println("Setting new xpaid header: ${AdSDK.xpaid}")
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Passed to every fetch of the tree; the setter raises smaller values, so assigning 1.0 stores
     * 3.0.
     */
    var timeout: Double = 3.0
    set(value) {
        field = max(value, 3.0)
    }

    /**
     * Overwritten by each fetch callback, so it holds the duration of the fetch that completed
     * last; it is null until one completes.
     */
    private var responseTime: Long? = null

    val maxAds: Int = adRequest.maxAds

    /**
     * Replaceable fetcher, but cancelAll casts it back to AdFetcherManagerImpl.
     */
    internal var adFetcherManager: AdFetcherManager = AdFetcherManagerImpl()

    /**
     * Checked by requestAdsForContext: a host passes when it equals an entry or ends with "." plus
     * an entry.
     */
    private val allowedHosts = listOf("adplatform.example", "streaming.example", "mediagroup.example", "localhost")

    /**
     * Fetches one node's VAST document and recursively the documents its wrapper children point
     * to. A node that ends early gets node.error and stays a leaf. Each fetch registers with the
     * phaser, so the phaser advances only after the whole subtree is done.
     */
    private fun requestVastNode(
        node: AdTreeNode,
        timeout: Double,
        phaser: Phaser,
        macroContext: MacroContext
    ) {
        val nodeContent = node.content
        // The root has null content and falls to the else branch, so it fetches adRequest.uri; an
        // ad node yields its wrapper's tag URI or returns early.
        val requestAddress = when (nodeContent) {
            is AdTreeNode.NodeContent.AdNodeContent ->{

                val wrapper = nodeContent.ad?.wrapper
                if (wrapper != null) {
                    val parentNodeContent = node.parent?.content as? AdTreeNode.NodeContent.AdNodeContent
                    val parentWrapper = parentNodeContent?.ad?.wrapper
                    val parentFollowAdditionalWrappers = parentWrapper?.followAdditionalWrappers
                    // Only an explicit false forbids nesting; a missing flag allows it.
                    if (parentFollowAdditionalWrappers == false) {
                        node.error =
                            SDKError.buildSdkError(SDKError.SDKErrorCode.WRAPPER_NOT_ALLOWED)
                        logError(node.error!!, macroContext)
                        return
                    }
                    // Count the wrapper depth above this node
                    var nesting = 0
                    var parent = node.parent
                    // Counts ancestors other than the root: a child of the root gets 0, its
                    // wrapper child 1, and so on.
                    while(parent?.parent != null) {
                        nesting++
                        parent = parent.parent
                    }

                    // A wrapper at depth 5 stops here, so the tree never grows deeper than that.
                    if (nesting == 5) {
                        node.error =
                            SDKError.buildSdkError(SDKError.SDKErrorCode.WRAPPER_LIMIT)
                        logError(node.error!!, macroContext)
                        return
                    }
                }
                // An inline ad needs no fetch and stays a leaf for processFinalAdTree.
                if (nodeContent.ad?.inLine != null) {
                    return
                }
                // The branch's value is the tag URI. Without it, an ad with neither wrapper nor
                // inline content gets NO_ADS, and a wrapper missing its URI gets
                // BAD_VAST_WRAPPER_URL.
                wrapper?.vastAdTagUri ?: run {
                    node.error = SDKError.buildSdkError(if (wrapper == null) SDKError.SDKErrorCode.NO_ADS else SDKError.SDKErrorCode.BAD_VAST_WRAPPER_URL)
                    logError(node.error!!, macroContext)
                    return
                }
            }
            else -> null
        }
        val errorCode: SDKError.SDKErrorCode?
        val finalUri: String
        // The error code to report depends on whether a wrapper URI or the request URI proved
        // malformed.
        if (requestAddress != null) {
            errorCode = SDKError.SDKErrorCode.BAD_VAST_WRAPPER_URL
            finalUri = requestAddress
        } else {
            errorCode = SDKError.SDKErrorCode.BAD_URL
            finalUri = adRequest.uri.toString()
        }
        try {
            // The URI is validated before macros are expanded, so a malformed address fails
            // without a network call.
            URL(finalUri)
        } catch (ex: Exception) {
            node.error = SDKError.buildSdkError(errorCode)
            logError(node.error!!, macroContext)
            return
        }
        // Player state for this fetch, merged with the node's context. It expands the URI and tags
        // errors logged from the callback.
        var macroContextRequest = MacroContext(
            contentPlaybackTime = AdSDK.integratorContext?.contentPlayer?.currentTime,
            adPlaybackTime = AdSDK.integratorContext?.contentPlayer?.currentTime,
            adCount = 1,
            adType = AdSDK.integratorContext?.adType,
            userAgent = PlayerInfoFormatter.shared.format(AdSDK.integratorContext?.contentPlayer),
            allowedPlayerCapabilities = AdSDK.integratorContext?.contentPlayer?.playerCapabilities
        )
        macroContextRequest.updateContext(macroContext)
        val finalUriNew = finalUri.replaceMacros(macroContextRequest)
        // Registered before the fetch starts and released in the callback's finally, so the party
        // count stays above zero while this fetch is open.
        phaser.register()
        val startTime = System.currentTimeMillis()
        adFetcherManager.fetchUrl(
            finalUriNew,
            timeout,
            { result ->
                responseTime = System.currentTimeMillis() - startTime
                try {
                    when (result) {
                        is ResultIO.Failure -> {
                            val failure = result.failure
                            node.error = failure as? SDKError ?: SDKError.buildSdkError(SDKError.SDKErrorCode.UNDEFINED)
                            logError(node.error!!, macroContextRequest)
                        }
                        else -> {
                            // parse
                            val data = result.success?.first

                            if (data != null) {
                                val vastContainer = VastContainer.Builder()
                                    .vastXMLContentString(data)
                                    .build()

                                // Set only when data arrived, before parsing, so updateXPaidValue
                                // and the root's final response see the headers even if parsing
                                // fails.
                                node.response = result.success

                                if (vastContainer == null) {
                                    node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.PARSING_ERROR)
                                    logError(node.error!!, macroContextRequest)
                                } else {
                                    val errorList = vastContainer.errorList
                                    val ads = vastContainer.ads
                                    if (errorList != null) {
                                        // A wrapper node keeps its AdNodeContent and takes the
                                        // error list; the root, which has no content, gets an
                                        // ErrorNodeContent.
                                        if (node.content != null) {
                                            node.content!!.errors = errorList
                                        } else {
                                            node.content = AdTreeNode.NodeContent.ErrorNodeContent(errorList)
                                        }
                                    }
                                    if (ads != null) {
                                        // Each ad becomes a child; the node is no longer a leaf,
                                        // even if every child fails later.
                                        node.children = ads.map {
                                            AdTreeNode(node, AdTreeNode.NodeContent.AdNodeContent(it))
                                        }.toCollection(ArrayList())

                                        updateXPaidValue(
                                            node.children,
                                            node.response
                                        )
                                        // Children register with the phaser here, before the
                                        // finally below deregisters this fetch, so the count
                                        // cannot reach zero while the tree still grows.
                                        node.children?.forEach {
                                            val wrapper = (it.content as? AdTreeNode.NodeContent.AdNodeContent)?.ad?.wrapper
                                            val newMacroContext =
                                                applyBlockedCategories(macroContext, wrapper)
                                            // Children get the node's own context plus their
                                            // wrapper's categories, not macroContextRequest.
                                            requestVastNode(
                                                it,
                                                timeout,
                                                phaser,
                                                newMacroContext
                                            )
                                        }
                                    }
                                    // A document with errors but no ads leaves the node a leaf
                                    // without an error; its error URLs are still reported.
                                    if (errorList == null && ads == null) {
                                        node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST)
                                        logError(node.error!!, macroContextRequest)
                                    }
                                }
                            } else {
                                node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE)
                                logError(node.error!!, macroContextRequest)
                            }
                        }
                    }
                } finally {
                    // Always releases this fetch's party; when it is the last one, the phaser runs
                    // onAdvance and the tree is processed.
                    phaser.arriveAndDeregister()
                }
            }
        )
    }

    /**
     * Logs the request with a fresh UUID, then waits for the advertising settings before starting
     * the fetch. The handler always receives an AdManager, which is empty when nothing was found.
     */
    fun requestAds(responseHandler: (AdManager, Error?) -> Unit) {
        val requestId = UUID.randomUUID().toString()
        val macroContextData = MacroContext(
            uuid = requestId
        )
        AdSDK.analytics?.log(
            AnalyticsEvent(
                "request-ads",
                "ADRET",
                AnalyticsCollector.Level.INFO,
                mutableMapOf<String, Any?>().apply {
                    putAll(
                        adEventParams(null, null, macroContextData)
                    )
                    put("adsLifecycleId", adRequest.analyticsLifecycle.id)
                },
                adRequest.analyticsLifecycle.customData?.params?.toMutableMap()
            )
        )
        // ifa and limitAdTracking must be in the context before the request starts, because the
        // request URI's macros are expanded from it.
        AdvertisementSettings.getAdvertisingSettings { ifa, limitAdTracking ->
            macroContextData.ifa = ifa
            macroContextData.limitAdTracking = limitAdTracking
            requestAdsForContext(macroContextData, ManagerResponseAdapter(responseHandler))
        }
    }

    /**
     * Shared by both entry points: rejects hosts outside allowedHosts, then builds the tree from a
     * fresh root.
     */
    private fun requestAdsForContext(
        macroContextData: MacroContext,
        responseHandler: (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit
    ){
        val host = adRequest.uri?.host
        // A URI with neither host nor scheme skips the check. One with a scheme but no host has a
        // null host and is rejected.
        if (host != null || adRequest.uri?.scheme != null) {
            val allowed = host != null && allowedHosts.any { host == it || host.endsWith(".$it") }
            if (!allowed) {
                println("request uri = $host")
                val error = SDKError.buildSdkError(SDKError.SDKErrorCode.UNSUPPORTED_HOST)
                logError(error, macroContextData)
                // This rejection calls the handler at once on the calling thread, not on Main.
                responseHandler(null, null, error, null)
                return
            }
        }
        val root = AdTreeNode()
        // Processing is moved to Main. Returning true makes onAdvance terminate the phaser, so it
        // can fire only once.
        val onPhaserComplete: () -> Boolean = {
            CoroutineScope(Dispatchers.Main).launch {
                processFinalAdTree(root, responseHandler)
            }
            true
        }
        val phaser = object : Phaser() {
            override fun onAdvance(phase: Int, registeredParties: Int): Boolean = onPhaserComplete()
        }
        requestVastNode(root, timeout, phaser, macroContextData)

        // If Phaser calls onPhaseComplete callback AFTER requestVastNode(
        // call, then we should manually call onComplete callback
        // because requestVastNode(...) is recursion call

        // If condition is not satisfied, we are expecting to finish requestVastNode(...) requests and call
        // onComplete from onPhaserComplete

        if (phaser.registeredParties == 0 && phaser.phase == 0) {
            // Reached when no fetch was ever registered, such as a root URI that fails validation.
            // If a fetch already finished, the phaser has terminated and its phase is negative, so
            // the tree is not processed twice.
            onPhaserComplete()
        }
    }

    /**
     * Adds responseTime only when a fetch has completed.
     */
    private fun logAdManagerCreated(adManager: AdBaseManager) {
        AdSDK.analytics?.log(
            AnalyticsEvent(
                "ad-manager-created",
                "ADRET",
                AnalyticsCollector.Level.INFO,
                mutableMapOf<String, Any?>().apply {
                    putAll(adEventParams(adManager, null, null))
                    responseTime?.let { put("responseTime", it) }
                },
                adRequest.analyticsLifecycle.customData?.params?.toMutableMap()
            )
        )
    }

    /**
     * Context holding only the VAST error code, for expanding error tag macros.
     */
    private fun buildErrorContext(errorCode: VASTErrorCode?) = MacroContext(errorCode = errorCode)

    /**
     * Chooses the analytics event by error code. Missing ads log no-ad-manager, a cancel logs an
     * info-level event without error fields, and every other code also adds its VAST error number.
     */
    private fun logError(errorSdk: SDKError, macroContextData: MacroContext) {
        when (errorSdk.sdkErrorCode) {
            SDKError.SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST,
            SDKError.SDKErrorCode.NO_ADS -> AdSDK.analytics?.log(
                AnalyticsEvent(
                    "no-ad-manager",
                    "ADRET",
                    AnalyticsCollector.Level.ERROR,
                    mutableMapOf<String, Any?>().apply {
                        putAll(adEventParams(null, null, macroContextData))
                        put("adsLifecycleId", adRequest.analyticsLifecycle.id)
                        put("error", errorSdk.sdkErrorCode.rawValue.toString())
                        responseTime?.let { put("responseTime", it) }
                    },
                    adRequest.analyticsLifecycle.customData?.params?.toMutableMap()
                )
            )

            SDKError.SDKErrorCode.REQUEST_CANCELED -> AdSDK.analytics?.log(
                AnalyticsEvent(
                    "cancel-request-ads",
                    "ADRET",
                    AnalyticsCollector.Level.INFO,
                    mutableMapOf<String, Any?>().apply {
                        putAll(adEventParams(null, null, macroContextData))
                        put("adsLifecycleId", adRequest.analyticsLifecycle.id)
                    },
                    adRequest.analyticsLifecycle.customData?.params?.toMutableMap()
                )
            )

            else -> AdSDK.analytics?.log(
                AnalyticsEvent(
                    "request-ads-error",
                    "ADRET",
                    AnalyticsCollector.Level.ERROR,
                    mutableMapOf<String, Any?>().apply {
                        putAll(adEventParams(null, null, macroContextData))
                        put("adsLifecycleId", adRequest.analyticsLifecycle.id)
                        put("error", errorSdk.sdkErrorCode.rawValue.toString())
                        responseTime?.let { put("responseTime", it) }
                        put(
                            "vastError",
                            errorSdk.sdkErrorCode.vastErrorCode().toInt().toString()
                        )
                    },
                    adRequest.analyticsLifecycle.customData?.params?.toMutableMap()
                )
            )
        }
    }

    /**
     * Cancels this connection's open fetches; it throws if adFetcherManager was replaced by
     * another implementation.
     */
    fun cancelAll() {
        (adFetcherManager as AdFetcherManagerImpl).cancelAll()
    }

    /**
     * Request a list of ads.
     */
    internal fun requestAdsList(
        macroContext: MacroContext,
        responseHandler: (
            adsList: List<AdDataForModules>?,
            errorsMap: Map<Int, List<String>>?,
            networkError: Error?,
            raw: String?
        ) -> Unit
    ) {
        // Uses the caller's context as given and, unlike requestAds, skips the request-ads event
        // and the advertising settings lookup.
        requestAdsForContext(macroContext, ListResponseAdapter(responseHandler))
    }

    /** Hands requestAds' handler the AdManager of the ads found. */
    private inner class ManagerResponseAdapter(
        private val handler: (AdManager, Error?) -> Unit
    ) : (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit {
        /**
         * The error URL map and raw response are not passed on; only the ads, wrapped in an
         * AdManager, and the error reach the handler.
         */
        override fun invoke(ads: List<AdDataForModules>?, errors: Map<Int, List<String>>?, error: Error?, response: Pair<String, Map<String, List<String>>>?) {
            val adManager = AdManager(ads.orEmpty(), adRequest.analyticsLifecycle)
            logAdManagerCreated(adManager)
            handler(adManager, error)
        }
    }

    /** Hands requestAdsList's handler the ads found, with the raw answer. */
    private class ListResponseAdapter(
        private val handler: (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, String?) -> Unit
    ) : (List<AdDataForModules>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit {
        /**
         * Passes only the response body; the headers are dropped.
         */
        override fun invoke(ads: List<AdDataForModules>?, errors: Map<Int, List<String>>?, error: Error?, response: Pair<String, Map<String, List<String>>>?) =
            handler(ads, errors, error, response?.first)
    }

    /**
     * One node of the wrapper tree. The root holds the request's response, wrapper nodes hold
     * children fetched from their tag URI, and leaves hold an inline ad, an error or nothing.
     */
    class AdTreeNode(
        var parent: AdTreeNode? = null,
        var content: NodeContent? = null
    ) {
        var children: ArrayList<AdTreeNode>? = null
        var error: SDKError? = null
        var response: Pair<String, Map<String, List<String>>>? = null

        /**
         * A node without children counts as a leaf, including nodes that failed before or during
         * their fetch.
         */
        fun getLeaves(): List<AdTreeNode> {
            val leaves = ArrayList<AdTreeNode>()
            val nodes = children
            if (nodes == null) {
                leaves.add(this)
            } else {
                for (child in nodes) {
                    leaves.addAll(child.getLeaves())
                }
            }
            return leaves
        }

        /**
         * Pre-order: a node comes before its children, and children keep the order of the ads in
         * their document.
         */
        fun getAllNodes(): List<AdTreeNode> {
            val nodes = mutableListOf(this)
            children?.forEach {
                nodes.addAll(it.getAllNodes())
            }
            return nodes
        }

        /**
         * The ad and errors are mutable so a fetched document can attach its error list to an
         * existing ad node.
         */
        sealed class NodeContent(
            var ad: Ad?,
            var errors: List<String>?
        ) {
            class AdNodeContent(ad: Ad) : NodeContent(ad, null)

            class ErrorNodeContent(errors: List<String>) : NodeContent(null, errors)
        }
    }
}
