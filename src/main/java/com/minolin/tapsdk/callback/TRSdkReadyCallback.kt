package com.minolin.tapsdk.callback

/**
 * Being a fun interface, a no-argument Kotlin lambda can serve as this callback.
 */
fun interface TRSdkReadyCallback {
    /**
     * Fired once the SDK is ready.
     */
    fun onMinoLinSdkReady()
}
