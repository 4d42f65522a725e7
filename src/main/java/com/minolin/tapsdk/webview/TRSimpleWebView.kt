package com.minolin.tapsdk.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page whose url the activity is started with in intent.data, such as a legal page
 * linked from the survey dialog.
 */
internal class TRSimpleWebView : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // Links on the page open in this same view.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.data?.let { webView.loadUrl(it.toString()) }
    }
}
