/*
 * Holds an operation's outcome: Success sets only the value, Failure sets only the Throwable, and
 * the other field is null.
 */
package com.ad.core.utils.phone

/**
 * Both fields are var, so they can change after construction.
 */
public sealed class ResultIO<SUCCESS, FAILURE: Throwable>(var success: SUCCESS?, var failure: FAILURE?) {

    class Success<SUCCESS, FAILURE: Throwable>(success: SUCCESS): ResultIO<SUCCESS, FAILURE>(success = success, failure = null)

    class Failure<SUCCESS, FAILURE: Throwable>(error: FAILURE): ResultIO<SUCCESS, FAILURE>(success = null, failure = error)
}
