package admanager

import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent

/** An event of an ad manager, with the error that caused it, if any. */
class AdManagerEvent(override val type: AdEvent.Type, override val ad: AdData?, val error: Error?) : AdEvent
