/*
 * Static log wrappers that write to Android's Log with a "[TR] " tag prefix only when the shared
 * level is DEBUG, and otherwise return -1 without writing anything.
 */
package com.minolin.tapsdk.utils

import android.util.Log
import com.minolin.tapsdk.state.LogLevel

class LogUtils {

    companion object {
        /**
         * Shared mutable level read by every call; at the default ERROR, even e() writes nothing.
         */
        var currentLogLevel : LogLevel = LogLevel.ERROR


        fun d(tag: String, message: String): Int {
            if (currentLogLevel == LogLevel.DEBUG) {
                return Log.d("[TR] $tag", message)
            } else {
                // -1 marks that nothing was written; when it logs, Log.d instead returns the
                // number of bytes written.
                return -1
            }
        }

        fun e(tag: String, message: String, throwable: Throwable? = null): Int {
            if (currentLogLevel == LogLevel.DEBUG) {
                return Log.e("[TR] $tag", message, throwable)
            } else {
                return -1
            }
        }

        fun i(tag: String, message: String, throwable: Throwable? = null): Int {
            if (currentLogLevel == LogLevel.DEBUG) {
                return Log.i("[TR] $tag", message, throwable)
            } else {
                return -1
            }
        }

        // Internal logging is disabled; always reports nothing logged.
        fun internal(tag: String, message: String): Int {
            return -1
        }

    }

}
