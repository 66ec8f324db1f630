package com.obleno.common.exceptions

/** An HTTP answer whose status is outside 2xx. */
class Not2xxHTTPStatusCodeException(val httpStatusCode: Int) : Exception("HTTP status $httpStatusCode")
