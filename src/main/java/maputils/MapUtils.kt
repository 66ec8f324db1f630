package maputils

/** A copy of analytics parameters that the caller may change. */
fun Map<String, Any?>.copyParams(): MutableMap<String, Any?> = toMutableMap()
