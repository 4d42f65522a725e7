/*
 * STAND-IN for the survey service's orchestrator page, which can't be had here. It is not the
 * service: a Robolectric shadow of android.webkit.WebView that plays the page's part under
 * Robolectric, for the example and its test (@Config(shadows = [OrchestratorPage::class])).
 *
 * When the orchestrator url is loaded, it calls the "Android" bridge that the SDK registered: it
 * can respond, then (with manual_init=1, once sendUserAttributes has come) sends the placements it
 * was given and a security hash for each, and init with the url's user id. It answers the scripts the
 * SDK evaluates: showContentForPlacement -> the survey window, then presentContent + contentShown (an
 * unknown tag -> error 2001); closeSurveyWall / closeDialog -> closeWebView + contentDismissed, plus rewards when the
 * placement carries one. Every script it receives is kept in `scripts`.
 *
 * The survey window: as a real page's window.open does, it calls the WebView's
 * WebChromeClient.onCreateWindow with a Message whose obj is a WebView.WebViewTransport. When the SDK
 * puts a screen's WebView in the transport and sends the message, its target plays the WebView's part
 * and loads the placement's survey url into that WebView.
 */
package com.minolin.orchestrator

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.UUID

@Implements(WebView::class)
class OrchestratorPage : ShadowWebView() {

    /** A reward the page grants when content of its placement is closed. */
    data class Reward(val currencyName: String, val amount: Float, val payoutCode: Int)

    /** A placement the page offers: its tag, the configuration it presents, its survey and reward. */
    data class Placement(val tag: String, val configuration: String, val surveyUrl: String, val reward: Reward? = null)

    val scripts = mutableListOf<String>()
    private var userIdentifier = ""
    private var waitingForAttributes = false
    private var shownTag: String? = null
    private var rewardCount = 0

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val uri = Uri.parse(url)
        if (uri.host != ORCHESTRATOR_HOST) return
        current = this
        userIdentifier = uri.getQueryParameter("user_identifier") ?: ""
        page {
            call("orcaCanRespond", true)
            if (uri.getQueryParameter("manual_init") == "1") {
                waitingForAttributes = true
                call("manualInitialization")
            } else {
                initialize()
            }
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        val function = script.substringBefore('(')
        val firstArgument = Regex("'((?:[^'\\\\]|\\\\.)*)'").find(script)?.groupValues?.get(1)
        page {
            when (function) {
                "sendUserAttributes" -> if (waitingForAttributes) {
                    waitingForAttributes = false
                    initialize()
                }
                "setUserIdentifier" -> userIdentifier = firstArgument ?: userIdentifier
                "showContentForPlacement" -> show(firstArgument ?: "")
                "closeSurveyWall", "closeDialog" -> close()
            }
        }
    }

    // The placements and their hashes come first, so the SDK has them once it reports ready.
    private fun initialize() {
        call("placements", JSONArray(placements.map { JSONObject().put("tag", it.tag) }).toString())
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        call("securityHashes", JSONArray(placements.map {
            JSONObject().put("placement_tag", it.tag).put("sec_token", UUID.randomUUID().toString())
                .put("sec_timestamp", timestamp)
        }).toString())
        call("sdkInitialized", JSONObject().put("user_identifier", userIdentifier).put("log_level", 1).toString())
    }

    private fun show(tag: String) {
        val placement = placements.find { it.tag == tag }
        if (placement == null) {
            call("error", JSONObject().put("error_code", 2001).put("message", "No content for $tag").toString())
            return
        }
        shownTag = tag
        openSurveyWindow(placement.surveyUrl)
        call("presentContent", placement.configuration)
        call("contentShown", tag)
    }

    private fun openSurveyWindow(surveyUrl: String) {
        val webView = realView as WebView
        val window = Handler(Looper.getMainLooper()) { message ->
            (message.obj as WebView.WebViewTransport).webView?.loadUrl(surveyUrl)
            true
        }
        webChromeClient?.onCreateWindow(webView, false, false, window.obtainMessage(0, webView.WebViewTransport()))
    }

    // Both the back key and the dialog's cancel close it: only the first close counts.
    private fun close() {
        val tag = shownTag ?: return
        shownTag = null
        call("closeWebView")
        call("contentDismissed", tag)
        placements.find { it.tag == tag }?.reward?.let { reward ->
            rewardCount++
            val json = JSONObject().put("transactionIdentifier", "$userIdentifier-$rewardCount")
                .put("placementTag", tag).put("currencyName", reward.currencyName)
                .put("rewardAmount", reward.amount.toDouble()).put("payoutEventType", reward.payoutCode)
            call("rewards", JSONArray().put(json).toString())
        }
    }

    // The page answers later, as a real page does, not inside the SDK's own call.
    private fun page(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    // A page calls the bridge's methods by name, as JavaScript does.
    private fun call(method: String, vararg arguments: Any) {
        val bridge = getJavascriptInterface("Android") ?: return
        bridge.javaClass.methods.first { it.name == method && it.parameterCount == arguments.size }
            .invoke(bridge, *arguments)
    }

    companion object {
        const val ORCHESTRATOR_HOST = "sdk-orchestrator.survey-sdk.example"

        /** What the page offers; set before the SDK loads it. */
        var placements: List<Placement> = emptyList()

        /** The page the SDK loaded last. */
        var current: OrchestratorPage? = null
    }
}
