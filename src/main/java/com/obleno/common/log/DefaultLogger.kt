package com.obleno.common.log

import android.util.Log

object DefaultLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    /** Logs an error; [always] logs it even where debug logs are filtered out. */
    fun e(tag: String, message: String, throwable: Throwable?, always: Boolean) {
        if (always || Log.isLoggable(tag, Log.ERROR)) Log.e(tag, message, throwable)
    }
}
