/*
 * Wraps one URL load on the orchestrator's WebView as a suspend function that takes a coroutine
 * scope.
 */
package com.minolin.tapsdk.webview

import kotlinx.coroutines.CoroutineScope

/**
 * Loads a URL in the SDK WebView.
 */
internal class TROrchestratorSDKUrlLoader(
    private val orchestrator: TROrchestrator,
    private val urlString: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The WebView is read when this runs, not at construction; if it is null, the load is
        // skipped.
        orchestrator.orcaWebView?.loadUrl(urlString)
    }
}
