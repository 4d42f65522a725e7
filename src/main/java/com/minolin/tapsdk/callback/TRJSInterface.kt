/*
 * Turns calls from the orchestrator page into SDK effects. Each bridge method either writes shared
 * state (MinoLin fields, PlacementStorage, the LogUtils level) or forwards to one of the callbacks
 * held in the constructor's vars. resetCallbacks swaps those vars in place, so the page keeps one
 * bridge object while the handlers change. Methods that take JSON run their body inside decoding,
 * which turns a decode failure into an error callback instead of an exception thrown back to the
 * page.
 */
package com.minolin.tapsdk.callback

import android.webkit.JavascriptInterface
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.SecurityHash
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.configuration.Frame
import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The orchestrator page's bridge into the SDK, registered as "Android". Payloads are JSON strings;
 * one that does not decode is reported to the error callback as UNABLE_TO_DECODE.
 */
internal class TRJSInterface(
    private var rewardCallback: TRRewardCallback?,
    private var presentationCallback: (String) -> Unit,
    private var contentCallback: TRContentCallback,
    private var webViewCallback: (TRWebViewState) -> Unit,
    private var initCallback: (TRInitPayload) -> Unit,
    private var errorCallback: TRErrorCallback?,
    private var tapDataCallback: TRQQDataCallback?,
) {
    private val TAG = "TRLog_JSI"
    /**
     * Extra fields from the page are skipped, but a missing required field or a wrong type still
     * throws and lands in decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Replaces all seven handlers together. A null rewardCallback makes later rewards go to the
     * error callback, and a null errorCallback silences every error path in this class.
     */
    fun resetCallbacks(
        rewardCallback: TRRewardCallback?,
        presentationCallback: (String) -> Unit,
        contentCallback: TRContentCallback,
        webViewCallback: (TRWebViewState) -> Unit,
        initCallback: (TRInitPayload) -> Unit,
        errorCallback: TRErrorCallback?,
        tapDataCallback: TRQQDataCallback?,
    ) {
        this.rewardCallback = rewardCallback
        this.presentationCallback = presentationCallback
        this.contentCallback = contentCallback
        this.webViewCallback = webViewCallback
        this.initCallback = initCallback
        this.errorCallback = errorCallback
        this.tapDataCallback = tapDataCallback
    }

    @JavascriptInterface
    fun orcaCanRespond(canRespond: Boolean) {
        MinoLin.orcaCanRespond = canRespond
    }

    @JavascriptInterface
    fun sdkInitialized(payload: String) = decoding {
        val initPayload = json.decodeFromString<TRInitPayload>(payload)
        // log_level is an ordinal into LogLevel: 0 gives DEBUG, 1 gives ERROR, and any other
        // value, or none, leaves the current level unchanged. The level is set before initCallback
        // runs.
        initPayload.logLevel?.let { LogLevel.entries.getOrNull(it) }?.let { LogUtils.currentLogLevel = it }
        initCallback(initPayload)
    }

    @JavascriptInterface
    fun manualInitialization() {
        MinoLin.runManualInitialization()
    }

    @JavascriptInterface
    fun placements(payload: String) = decoding {
        // If the payload fails to decode, setPlacements is never reached and the previous set
        // stays.
        PlacementStorage.setPlacements(json.decodeFromString<List<TRPlacement>>(payload))
    }

    @JavascriptInterface
    fun securityHashes(payload: String) = decoding {
        // Hashes without a placementTag are dropped; if two share a tag, toMap keeps the later
        // one.
        MinoLin.securityHashes = json.decodeFromString<List<SecurityHash>>(payload)
            .mapNotNull { hash -> hash.placementTag?.let { it to hash } }
            .toMap()
    }

    @JavascriptInterface
    fun presentContent(configuration: String) = decoding {
        // The configuration string is passed on undecoded, so only a SerializationException raised
        // inside the callback is caught here.
        presentationCallback(configuration)
    }

    @JavascriptInterface
    fun contentShown(placementTag: String) {
        contentCallback.onMinoLinContentShown(placementTag)
    }

    @JavascriptInterface
    fun contentDismissed(placementTag: String) {
        contentCallback.onMinoLinContentDismissed(placementTag)
    }

    @JavascriptInterface
    fun closeWebView() {
        webViewCallback(TRWebViewState.CloseWebView)
    }

    @JavascriptInterface
    fun showCloseButton() {
        webViewCallback(TRWebViewState.ShowCloseButton)
    }

    @JavascriptInterface
    fun showAbandonButton() {
        webViewCallback(TRWebViewState.ShowAbandonButton)
    }

    @JavascriptInterface
    fun updateWebViewDimensions(frame: String) = decoding {
        // Only the decoded frame's height is passed on.
        webViewCallback(TRWebViewState.UpdateWebViewDimensions(json.decodeFromString<Frame>(frame).height))
    }

    @JavascriptInterface
    fun rewards(payload: String) = decoding {
        val rewards = json.decodeFromString<List<TRReward>>(payload)
        // onMinoLinDidReceiveRewards returns Unit, so the elvis branch runs only when no reward
        // callback is set.
        rewardCallback?.onMinoLinDidReceiveRewards(rewards) ?: errorCallback?.onMinoLinDidError(
            TRError(TapErrorCodes.REWARD_DELEGATE_ERROR.code, TapErrorCodes.REWARD_DELEGATE_ERROR.errorMessage())
        )
    }

    @JavascriptInterface
    fun quickQuestionData(payload: String) = decoding {
        // With no data callback, the safe call skips its argument entirely. The payload is then
        // not decoded, and a malformed one reports nothing.
        tapDataCallback?.onQuickQuestionDataReceived(json.decodeFromString<QuickQuestion>(payload).payload)
    }

    @JavascriptInterface
    fun error(payload: String) = decoding {
        errorCallback?.onMinoLinDidError(json.decodeFromString<TRError>(payload))
    }

    /**
     * Only SerializationException is caught; any other exception from the action goes unhandled
     * here. A failure is logged, then reported as UNABLE_TO_DECODE if an error callback is set.
     */
    private fun decoding(action: () -> Unit) {
        try {
            action()
        } catch (e: SerializationException) {
            LogUtils.e(TAG, "Unable to decode: ${e.message}")
            errorCallback?.onMinoLinDidError(
                TRError(TapErrorCodes.UNABLE_TO_DECODE.code, TapErrorCodes.UNABLE_TO_DECODE.errorMessage())
            )
        }
    }
}
