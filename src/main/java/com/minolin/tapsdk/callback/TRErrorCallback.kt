package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

/**
 * Being a fun interface, a Kotlin lambda can be passed as this callback.
 */
fun interface TRErrorCallback {
    /**
     * Fired when the SDK or the survey page reports an error.
     *
     * @param error TRError with its code and message
     */
    fun onMinoLinDidError(error: TRError)
}
