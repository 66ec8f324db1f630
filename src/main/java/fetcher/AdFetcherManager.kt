package fetcher

import com.ad.core.macro.MacroContext
import com.ad.core.utils.phone.ResultIO

/** Fetches the VAST documents of an ad request and fires their Error URLs. */
interface AdFetcherManager {
    /** Fetches [url], waiting at most [timeout] seconds, and gives the body and headers of its answer. */
    fun fetchUrl(url: String, timeout: Double, callback: (ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit)

    fun fireWithMacroExpansion(url: String, macroContext: MacroContext)
}
