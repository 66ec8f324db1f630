/*
 * Fetches ad URLs through URLDataTask and hands URL firing to UrlEventDispatcher. Each task stays
 * in a set from its start until its callback runs, so that cancelAll can reach the requests in
 * flight.
 */
package fetcher

import com.ad.core.macro.MacroContext
import com.ad.core.macro.UrlEventDispatcher
import com.ad.core.utils.phone.ResultIO
import com.ad.core.utils.phone.URLDataTask

class AdFetcherManagerImpl : AdFetcherManager {

    private val tasks = mutableSetOf<URLDataTask>()

    override fun fetchUrl(url: String, timeout: Double, callback: (ResultIO<Pair<String, Map<String, List<String>>>, Error>) -> Unit) {
        // The timeout goes from seconds to milliseconds, so 2.5 becomes 2500.
        val task = URLDataTask(url, timeout = (timeout * 1000).toInt())
        synchronized(tasks) { tasks.add(task) }
        task.execute { finished, result ->
            synchronized(tasks) { tasks.remove(finished) }
            val body = result.success?.first
            // A missing body counts as failure even when headers came, and missing headers become
            // an empty map.
            callback(if (body != null) ResultIO.Success(Pair(body, result.success?.second.orEmpty())) else ResultIO.Failure(result.failure!!))
        }
    }

    override fun fireWithMacroExpansion(url: String, macroContext: MacroContext) {
        UrlEventDispatcher.fireWithMacroExpansion(url, macroContext, null)
    }

    /** Cancels the requests in flight: each ends with the canceled error. */
    fun cancelAll() {
        // Cancels outside the lock, on a copy, so that callbacks removing their tasks do not
        // change the set while it is iterated.
        synchronized(tasks) { tasks.toList() }.forEach { it.cancel() }
    }
}
