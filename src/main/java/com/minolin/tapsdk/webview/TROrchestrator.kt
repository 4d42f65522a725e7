/*
 * Runs a hidden WebView that loads a remote orchestrator page and bridges the page's JavaScript to
 * the host's callbacks. Construction creates the WebView only when a context is supplied. It then
 * registers a TRJSInterface under the name "Android", builds the page URL on the IO dispatcher,
 * and switches to the main dispatcher with a TROrchestratorSDKUrlLoader. When the page reports
 * initialization, sdkInitCallback updates the user identifier, marks the shared SdkStateHolder as
 * initialized, pushes the secret into the page and notifies the host. Host callbacks live in
 * mutable fields: content and WebView callbacks go through forwarders that read those fields on
 * every call, while the others are handed to the interface again by resetCallbacks. All scripts
 * sent to the page go through evaluateJavascript, which posts to the main thread.
 */
package com.minolin.tapsdk.webview

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRJSInterface
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.state.EventType
import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.state.SdkStateHolder
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * With a null applicationContext no WebView is created, so every later evaluateJavascript call is
 * dropped and resetCallbacks cannot retry.
 */
internal class TROrchestrator(
    private val apiToken: String,
    private var userIdentifier: String?,
    private val applicationContext: Context? = null,
    private var presentationCallback: (String) -> Unit,
    private var rewardCallback: TRRewardCallback? = null,
    private var sdkReadyCallback: TRSdkReadyCallback? = null,
    internal var contentCallback: TRContentCallback? = null,
    internal var errorCallback: TRErrorCallback? = null,
    private var tapDataCallback: TRQQDataCallback? = null,
    private val isManualInit: Boolean = false,
    private val sdkStateHolder: SdkStateHolder
) {
    private val TAG = "TRLog_OR"
    /**
     * Read on every invocation by internalWebViewCallback, so assigning or clearing it takes
     * effect without touching the interface.
     */
    var webViewCallback: ((TRWebViewState) -> Unit)? = null
    /**
     * Holds the Message from the latest onCreateWindow request; each new request overwrites it.
     */
    var webViewMessage: Message? = null

    /**
     * Stays null until initialize runs with a context; evaluateJavascript checks it before each
     * script.
     */
    internal var orcaWebView: WebView? = null
    internal var surveyWebView: WebView? = null
    internal var dialogWebView: WebView? = null

    /**
     * Null until configureWebView runs; the null-safe call in resetCallbacks skips it until then.
     */
    private var trjsInterface: TRJSInterface? = null

    /**
     * The interface keeps this lambda for its lifetime, and the lambda reads webViewCallback when
     * invoked, so a replaced host callback is used without rebuilding the interface.
     */
    private val internalWebViewCallback: (TRWebViewState) -> Unit = { state ->
        webViewCallback?.invoke(state)
    }

    /**
     * Same forwarding idea for content events: a contentCallback set or cleared later is picked up
     * on the next event.
     */
    private val internalContentCallback = object : TRContentCallback{
        override fun onMinoLinContentDismissed(placementTag: String){
            contentCallback?.onMinoLinContentDismissed(placementTag)
        }
        override fun onMinoLinContentShown(placementTag: String){
            contentCallback?.onMinoLinContentShown(placementTag)
        }
    }

    /**
     * The state is set to initialized before the ready callback fires, so a host reading the state
     * inside onMinoLinSdkReady sees it initialized.
     */
    private val sdkInitCallback: (TRInitPayload) -> Unit = { initPayload ->
        if (userIdentifier != initPayload.userIdentifier) {
            userIdentifier = initPayload.userIdentifier
        }
        sdkStateHolder.state = SdkState.initialized
        sendSdkSecret()
        sdkReadyCallback?.onMinoLinSdkReady()
    }

    /**
     * WebView calls have to run on the thread that created the WebView, and evaluateJavascript
     * posts to the main thread.
     */
    init {
        initialize()
    }

    private fun configureWebChromeClient() {
        orcaWebView?.webChromeClient = object : WebChromeClient() {
            // Throttles reported JS errors. With errors at 0 ms, 3000 ms and 6000 ms, the first is
            // reported, the second is dropped because 3000 is not greater than 5000, and the third
            // is reported. Dropped errors are not logged either.
            var lastErrorTime = 0L
            val errorCoolDown = 5_000

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastErrorTime > errorCoolDown) {
                        lastErrorTime = currentTime
                        LogUtils.e("WebChromeClient", "JS Error: ${consoleMessage.message()}")
                        errorCallback?.onMinoLinDidError(
                            TRError(
                                code = TapErrorCodes.UNABLE_TO_DECODE.code,
                                description = "JS Error: ${consoleMessage.message()}"
                            )
                        )
                    }
                }
                // Returning true marks every console message as handled, including non-error
                // levels.
                return true
            }

            // Returning true tells the WebView that a new window will be supplied through
            // resultMsg; here the message is only stored.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                webViewMessage = resultMsg
                return true
            }
        }
    }

    private fun configureWebViewClient() {
        orcaWebView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtils.i("TROrchestratorWebView", "Load url: $url")
            }

            // Fires for subresource failures as well as the main page, and each one is reported to
            // the host as a network error.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                val errMsg = error?.description ?: "Unknown error"
                LogUtils.e("TROrchestratorWebView", "onReceivedError: $errMsg url: ${request?.url} sdk->[${sdkStateHolder.state}]")
                errorCallback?.onMinoLinDidError(
                    TRError(
                        code = TapErrorCodes.NETWORK_ERROR.code,
                        description = errMsg.toString()
                    )
                )
            }

            // HTTP error responses are only logged and never reach errorCallback.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                LogUtils.e("TROrchestratorWebView", "onReceivedHttpError: $errorResponse")
            }
        }
    }

    /**
     * Returns null when the user has limited ad tracking or when the lookup throws. The lookup
     * blocks, which is why buildURL is called from the IO dispatcher.
     */
    private fun getAdvertisingId(context: Context): String? {
        return try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (!advertisingIdInfo.isLimitAdTrackingEnabled) {
                advertisingIdInfo.id
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtils.e("TROrchestrator", "Failed to get advertising ID", e)
            null
        }
    }

    /**
     * Converts system display pixels to dp, width first. For example, 1080x2400 px at density 3.0
     * gives "360.0x800.0".
     */
    private fun getDisplayDimensions(): String {
        val density: Float = Resources.getSystem().displayMetrics.density
        val heightDp = Resources.getSystem().displayMetrics.heightPixels / density
        val widthDp = Resources.getSystem().displayMetrics.widthPixels / density
        return "${widthDp}x${heightDp}"
    }

    /**
     * The non-null assertion holds because the WebView was assigned on the previous line. The
     * interface is registered before the URL is loaded, because a JavaScript interface becomes
     * visible to the page only from its next page load.
     */
    private fun initialize() {
        applicationContext?.let { appContext ->
            orcaWebView = WebView(appContext)
            configureWebView(orcaWebView!!)
            loadSDKUrl(appContext)
        }
    }

    /**
     * dev_version is "3.2.7" for non-Unity builds. For Unity builds it is the MinoLinBridgeVersion
     * meta-data, falling back to "3.2.7" when that key is absent.
     */
    private fun loadSDKUrl(appContext: Context) {

        val applicationInfo = appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
        val metaData = applicationInfo.metaData
        val bridgeVersion = metaData?.getString("MinoLinBridgeVersion")

        val wasBuiltWithUnity = MinoLin.wasBuiltWithUnity()
        val androidVersion = if (!wasBuiltWithUnity) {
            "3.2.7"
        } else {
            bridgeVersion
        }
        val devPlatform = if (wasBuiltWithUnity) "unity" else "android"

        // IO is used because buildURL performs the blocking advertising ID lookup.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            val url = buildURL(
                sdkPlatform = "android",
                sdkVersion = "3.2.7",
                devPlatform =  devPlatform,
                devVersion = androidVersion?:"3.2.7" )
            withContext(Dispatchers.Main, TROrchestratorSDKUrlLoader(this@TROrchestrator, url))
        }
    }

    /**
     * Replaces every host callback, so a null argument clears that callback. It then hands the new
     * set, with the same forwarders and init lambda, to the existing interface.
     */
    fun resetCallbacks(
        presentationCallback: (String) -> Unit,
        rewardCallback: TRRewardCallback? = null,
        sdkReadyCallback: TRSdkReadyCallback,
        contentCallback: TRContentCallback? = null,
        errorCallback: TRErrorCallback? = null,
        tapDataCallback: TRQQDataCallback? = null
    ) {
        this.presentationCallback = presentationCallback
        this.rewardCallback = rewardCallback
        this.sdkReadyCallback = sdkReadyCallback
        this.contentCallback = contentCallback
        this.errorCallback = errorCallback
        this.tapDataCallback = tapDataCallback
        trjsInterface?.resetCallbacks(
            rewardCallback,
            presentationCallback,
            internalContentCallback,
            internalWebViewCallback,
            sdkInitCallback,
            errorCallback,
            tapDataCallback
        )
        // This is the only retry path: after a failed initialization it creates the WebView if
        // there is none, otherwise it reloads the URL into the existing one.
        if (sdkStateHolder.state == SdkState.initialization_failed ) {
            if (orcaWebView == null) {
                initialize()
            } else {
                applicationContext?.let {
                    loadSDKUrl(it)
                }
            }
        }
    }

    /**
     * userIdentifier is read at call time, so a value changed by sdkInitCallback is used on any
     * reload. The locale is only the language code, for example "en", and manual_init is 1 or 0.
     */
    internal fun buildURL(sdkPlatform: String, sdkVersion: String, devPlatform: String, devVersion: String): String {
        val displayDimensions = getDisplayDimensions()
        val deviceAdId = applicationContext?.let { getAdvertisingId(it) }
        val geoLocale = Locale.getDefault().language
        // The host's token and user identifier are URL encoded; a null user identifier or ad ID
        // appears as the text "null".
        return "https://sdk-orchestrator.survey-sdk.example/?api_token=${Uri.encode(apiToken)}" +
                "&sdk_platform=$sdkPlatform" +
                "&sdk_version=$sdkVersion" +
                "&dev_platform=$devPlatform"+
                "&dev_version=$devVersion" +
                "&user_identifier=${Uri.encode(userIdentifier)}" +
                "&display_dimensions=$displayDimensions" +
                "&device_identifier=$deviceAdId" +
                "&locale=$geoLocale" +
                "&manual_init=${if (isManualInit) 1 else 0}"
    }

    /**
     * EventType and LogLevel are sent as enum ordinals, so reordering either enum changes the
     * numbers the page receives. Any exception while building or sending is swallowed. For
     * example, the message it's is sent inside the literal as it\'s.
     */
    internal fun captureSdkEvent(errorDetail: SdkEventDetail, eventType: EventType, logLevel: LogLevel , endSession: Boolean = false){
        try {
            val hashMap = mutableMapOf<String,Any>(
                "message" to errorDetail.message,
                "class_name" to errorDetail.className
            )
            val jsonNodes = JSONObject(hashMap)

            // Backslashes and single quotes in the JSON are escaped because the payload is
            // embedded in a single-quoted JS string literal.
            evaluateJavascript("captureSdkEvent(${eventType.ordinal}, ${logLevel.ordinal}, '${jsonNodes.toString().replace("\\", "\\\\").replace("'", "\\'")}', $endSession)")
        } catch (e: Exception) {
            //err case. do nothing
        }
    }

    /**
     * Content and WebView events stop reaching the host immediately through the forwarders.
     * presentationCallback is kept.
     */
    internal fun clear() {
        LogUtils.internal(TAG, "Clearing callbacks")
        rewardCallback = null
        contentCallback = null
        errorCallback = null
        tapDataCallback = null
        webViewCallback = null
        sdkReadyCallback = null
    }

    /**
     * The callback runs only when the script is actually evaluated; a dropped script never calls
     * back.
     */
    internal fun evaluateJavascript(message: String, callback: ((String) -> Unit)? = null) {
        LogUtils.internal(TAG, "evaluateJavascript: $message")
        // WebView must be called on the main thread, so the script is always posted there; it is
        // dropped silently if there is no WebView or MinoLin.orcaCanRespond is false.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            if (orcaWebView != null && MinoLin.orcaCanRespond) {
                orcaWebView?.evaluateJavascript(message) { result ->
                    if (!(result.isBlank() || result in listOf("null", "true", "false"))) {
                        LogUtils.internal(TAG, "Evaluate JS Result: $result")
                    }
                    callback?.invoke(result)
                }
            }
        }
    }

    /**
     * Sent through evaluateJavascript, so the secret is lost if MinoLin.orcaCanRespond is false at
     * that moment.
     */
    internal fun sendSdkSecret() {
        evaluateJavascript("storeSecret('SDK_SECRET_PLACEHOLDER')")
    }

    internal fun configureWebView(orcaWebView: WebView) {
        orcaWebView.settings.javaScriptEnabled = true
        // Every load of the orchestrator page is fetched from the network, not the HTTP cache.
        orcaWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Together with the setting below, this lets page scripts open windows, which routes to
        // onCreateWindow.
        orcaWebView.settings.setSupportMultipleWindows(true)
        orcaWebView.settings.domStorageEnabled = true
        orcaWebView.settings.setJavaScriptCanOpenWindowsAutomatically(true)

        trjsInterface = TRJSInterface(
            rewardCallback = rewardCallback,
            presentationCallback = presentationCallback,
            contentCallback = internalContentCallback,
            webViewCallback =  internalWebViewCallback,
            initCallback =  sdkInitCallback,
            errorCallback = errorCallback,
            tapDataCallback = tapDataCallback
        )

        // Page scripts reach the bridge as the global object Android.
        orcaWebView.addJavascriptInterface(trjsInterface!!, "Android")

        configureWebViewClient()
        configureWebChromeClient()
    }
}
