/*
 * Acts as the process-wide entry point that starts the SDK, shows placement content and tears
 * everything down, keeping all of its state in singleton fields. initialize moves itself onto the
 * main thread, marks the shared state holder as initializing, registers a lifecycle observer, then
 * configure builds the TROrchestrator, or on later calls only swaps its callbacks. The
 * orchestrator reports offer configurations through presentationCallback, which decodes them and
 * waits for orcaCanRespond. It then launches either the web view activity or the dialog activity
 * from the application context. showContentForPlacement asks the orchestrator to run JavaScript
 * only after the state, network and placement checks pass, and quitAndCleanup destroys the web
 * views and resets every field so a later initialize starts from scratch.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Message
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.OfferEventConfiguration
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.state.SdkStateHolder
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.TapErrorCodes
import com.minolin.tapsdk.webview.TRDialogActivity
import com.minolin.tapsdk.webview.TROrchestrator
import com.minolin.tapsdk.webview.TRWebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * MinoLin class is used to initialize and interact with the MinoLin SDK.
 */
object MinoLin {

    /**
     * Application context taken from the activity passed to initialize and cleared by
     * quitAndCleanup; activities are started from it, which is why each launch adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private var application: Context? = null

    /**
     * Created once by configure and kept across later initialize calls; only quitAndCleanup sets
     * it back to null.
     */
    internal var orchestrator: TROrchestrator? = null
    /**
     * Holds the latest error callback; configure and each showContentForPlacement that passes its
     * checks replace it.
     */
    internal var errorCallback: TRErrorCallback? = null
    internal var initOptions: TapInitOptions? = null
    /**
     * An empty value counts as no identifier, and sendUserAttributes refuses to run while it is
     * empty.
     */
    internal var userIdentifier: String = ""
    internal var currentPlacement: TRPlacement? = null
    private var currentOfferConfiguration: TRConfiguration? = null
    /**
     * Polled by waitUntilOrcaCanRespond before any content activity starts; quitAndCleanup resets
     * it to false.
     */
    internal var orcaCanRespond = false

    /**
     * Raw JSON of the latest configuration, forwarded unchanged to the web view activity.
     */
    private var configurationString = ""
    /**
     * Both orientation configurations are filled only for configurations without a webview
     * section, and they are cleared at the start of each presentationCallback.
     */
    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null

    private val lifecycleObserver = TRAppLifecycleObserver()
    /**
     * Insertion-ordered map that starts empty.
     */
    internal var securityHashes: Map<String, SecurityHash> = LinkedHashMap()

    /**
     * Passed to the orchestrator as well, so the state read here can change outside this object.
     */
    private val sdkStateHolder = SdkStateHolder()

    /**
     * ignoreUnknownKeys lets the same string decode as both TRConfiguration and
     * OfferEventConfiguration, each keeping only the keys it declares; encodeDefaults keeps
     * default-valued fields when the orientation configurations are re-encoded for the dialog
     * intent.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun configure(
        apiToken: String,
        userIdentifier: String,
        applicationContext: Context,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback?,
        sdkReadyCallback: TRSdkReadyCallback,
        tapDataCallback: TRQQDataCallback? = null
    ) {
        // A later call keeps the existing orchestrator and its web views, so a new apiToken or
        // userIdentifier given then does not reach it; only the callbacks are replaced.
        if (orchestrator == null) {
            orchestrator = TROrchestrator(
                apiToken,
                userIdentifier,
                applicationContext,
                ::presentationCallback,
                rewardCallback,
                sdkReadyCallback,
                errorCallback = errorCallback,
                tapDataCallback = tapDataCallback,
                isManualInit = initOptions?.userAttributes != null,
                sdkStateHolder = sdkStateHolder
            )
        } else {
            orchestrator?.resetCallbacks(
                presentationCallback = ::presentationCallback,
                rewardCallback = rewardCallback,
                sdkReadyCallback = sdkReadyCallback,
                errorCallback = errorCallback,
                tapDataCallback = tapDataCallback
            )
        }
        this.errorCallback = errorCallback
    }

    private fun presentContentWithConfiguration() {
        // Runs in a new main-thread scope so the wait suspends instead of blocking, and the
        // activity is started from the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            waitUntilOrcaCanRespond()
            val webViewConfig = currentOfferConfiguration?.webview
            // A webview section selects the full web view activity, which gets the raw string;
            // otherwise the dialog activity gets the per-orientation configurations.
            if (webViewConfig != null) {
                startTRWebViewActivity()
            } else {
                startDialogActivity()
            }
        }
    }

    private fun presentationCallback(configuration: String) {
        // Clearing first stops orientation configurations from an earlier dialog offer leaking
        // into a later web view offer.
        portraitConfiguration = null
        landscapeConfiguration = null
        configurationString = configuration
        currentOfferConfiguration = json.decodeFromString<TRConfiguration>(configuration)
        // Example: a string without a webview key is decoded a second time to pick out its
        // portrait and landscape parts; with a webview key the second decode is skipped.
        val offerEventConfiguration = if (currentOfferConfiguration?.webview == null) {
            json.decodeFromString<OfferEventConfiguration>(configurationString)
        } else {
            null
        }
        offerEventConfiguration?.let {
            if (it.portrait != null) portraitConfiguration = it.portrait
            if (it.landscape != null) landscapeConfiguration = it.landscape
        }
        presentContentWithConfiguration()
    }

    private fun startDialogActivity() {
        val intent = Intent(application, TRDialogActivity::class.java)
        // Each orientation extra is added only when that orientation was present, so the dialog
        // may receive one, both or neither.
        if (portraitConfiguration != null) {
            intent.putExtra(
                "portraitConfiguration",
                json.encodeToString<TRConfiguration>(portraitConfiguration!!)
            )
        }
        if (landscapeConfiguration != null) {
            intent.putExtra(
                "landscapeConfiguration",
                json.encodeToString<TRConfiguration>(landscapeConfiguration!!)
            )
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application?.startActivity(intent)
    }

    private fun startTRWebViewActivity() {
        val intent = Intent(application, TRWebViewActivity::class.java)
        intent.putExtra("configuration", configurationString)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application?.startActivity(intent)
    }

    /** Waits up to 20 seconds for the web view to be ready to respond to offer events.
     */
    private suspend fun waitUntilOrcaCanRespond() {
        // Counts down 20000 ms in 100 ms steps, at most 200 waits, and then continues even if the
        // flag never became true. Example: the flag turns true at about 350 ms; it is seen after
        // the fourth wait, and 19600 is logged as remaining.
        var timeoutRemaining = 20000
        while (timeoutRemaining > 0 && !orcaCanRespond) {
            delay(100)
            timeoutRemaining -= 100
        }
        LogUtils.internal("TRLog", "orcaCanRespond: ${orcaCanRespond}. ${timeoutRemaining} millis was remaining to wait.")
    }

    /**
     * Check if offer is available for user for a given placement tag.
     * @param tag placement tag
     * @param errorCallback A callback that returns a TRError object in the case of an error
     * @return if offer is available for user for a given placement tag
     */
    fun canShowContentForPlacement(
        tag: String,
        errorCallback: TRErrorCallback,
    ): Boolean {
        // Any state other than initialized, including initializing, is reported as NOT_INITIALIZED
        // together with the current state.
        if (sdkStateHolder.state != SdkState.initialized) {
            errorCallback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.NOT_INITIALIZED.code,
                    "${TapErrorCodes.NOT_INITIALIZED.errorMessage()} -> [${sdkStateHolder.state}]"
                )
            )
            LogUtils.e(
                "TRLog",
                "canShowContentForPlacement: SDK Not Initialized -> [${sdkStateHolder.state}]"
            )
            return false
        }
        // Ignoring nullability here because a null has a no-op effect here
        val applicationContext = orchestrator?.orcaWebView?.context?.applicationContext

        // The network check runs only when the orchestrator's web view has a context; without one
        // it is skipped and the placement check still runs.
        if (applicationContext != null && !this.isOnline(applicationContext)) {
            errorCallback.onMinoLinDidError(
                TRError(TapErrorCodes.NETWORK_ERROR.code, TapErrorCodes.NETWORK_ERROR.errorMessage())
            )
            LogUtils.e("TRLog", "canShowContentForPlacement: No internet connection")
            return false
        }

        val placement = PlacementStorage.getPlacementByTag(tag)
        val error = placement.error
        // A placement carrying an error is passed straight to the caller's error callback.
        if (error != null) {
            errorCallback.onMinoLinDidError(error)
            LogUtils.e("TRLog", "canShowContentForPlacement: ${placement.error}")
            return false
        }
        return true
    }

    private fun isOnline(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(
                connectivityManager.activeNetwork
            )
        // With no active network the capabilities are null and the device counts as offline.
        if (networkCapabilities != null) {
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        return false
    }

    internal fun childWebViewMessage(): Message? {
        return orchestrator?.webViewMessage
    }

    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        tapDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ) {
        // Stored before the thread check so the context is set even while the main-thread call is
        // still queued.
        application = activity.applicationContext
        // Off the main thread, the same call is posted to the main dispatcher, where it takes this
        // first branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initializeOnMainThread(
                apiToken,
                userIdentifier,
                activity,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                tapDataCallback,
                initOptions
            )
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                initialize(
                    apiToken,
                    userIdentifier,
                    activity,
                    rewardCallback,
                    errorCallback,
                    sdkReadyCallback,
                    tapDataCallback,
                    initOptions
                )
            }
        }
    }

    private fun initializeOnMainThread(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        tapDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ) {
        // Overwritten on every call, even when the SDK is already initialized or still
        // initializing.
        this.initOptions = initOptions
        this.userIdentifier = userIdentifier

        when (sdkStateHolder.state) {
            SdkState.initialized -> {
                LogUtils.internal("TRLog", "Already initialized.")
                // The ready callback fires at once, and configure below still runs to swap in the
                // new callbacks.
                sdkReadyCallback.onMinoLinSdkReady()
            }

            SdkState.initializing -> {
                // No ready call is made here; configure below hands the new sdkReadyCallback to
                // the existing orchestrator instead.
                LogUtils.internal("TRLog", "Initialization already in progress..")
            }

            else -> {
                LogUtils.internal("TRLog", "Initializing MinoLin SDK..")
                // Set before any registration so a call made meanwhile takes the in-progress
                // branch.
                sdkStateHolder.state = SdkState.initializing
                // A failed cast or registration is only logged and does not stop initialization.
                try {
                    (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                        lifecycleObserver
                    )
                    context.applicationContext.registerComponentCallbacks(lifecycleObserver)
                } catch (e: Exception) {
                    LogUtils.internal(
                        "TRLog",
                        "Could not register ActivityLifecycleCallbacks: $e"
                    )
                }
                // A failure to observe the process lifecycle is logged and initialization
                // continues.
                try {
                    ProcessLifecycleOwner.get()
                        .lifecycle
                        .addObserver(lifecycleObserver)
                } catch (e: Exception) {
                    LogUtils.internal(
                        "TRLog",
                        "Could not addObserver to ProcessLifecycleOwner: $e"
                    )
                }
            }
        }
        configure(
            apiToken,
            userIdentifier,
            context.applicationContext,
            rewardCallback,
            errorCallback,
            sdkReadyCallback,
            tapDataCallback,
        )
    }

    fun quitAndCleanup() {
        errorCallback = null
        // The web views are destroyed while the orchestrator is still reachable, before it is
        // cleared and dropped.
        orchestrator?.dialogWebView?.destroy()
        orchestrator?.surveyWebView?.destroy()
        orchestrator?.orcaWebView?.destroy()
        orchestrator?.clear()
        orchestrator = null
        // Returning to not_started_yet makes the next initialize take the full registration path
        // again.
        sdkStateHolder.state = SdkState.not_started_yet
        initOptions = null
        currentPlacement = null
        currentOfferConfiguration = null
        configurationString = ""
        portraitConfiguration = null
        landscapeConfiguration = null
        orcaCanRespond = false
        userIdentifier = ""
        // If application is already null the cast throws, and the exception is only logged.
        try {
            (application?.applicationContext as Application).unregisterActivityLifecycleCallbacks(
                lifecycleObserver
            )
            application?.applicationContext?.unregisterComponentCallbacks(lifecycleObserver)
        } catch (e: Exception) {
            LogUtils.internal(
                "TRLog",
                "Could not unregister activity lifecycle callbacks: $e"
            )
        }
        application = null
    }

    internal fun runManualInitialization() {
        // Runs only when user attributes were supplied at initialize; clearPreviousAttributes
        // falls back to false when unset.
        if (initOptions?.userAttributes != null) {
            val jsonAttributes = initOptions?.userAttributes?.let {
                JSONObject(it)
            }
            // Backslashes, then single quotes, are escaped because the JSON is spliced into a
            // single-quoted JavaScript literal, which would otherwise consume the JSON's escapes
            // or end early at an apostrophe.
            val escapedAttributes = jsonAttributes.toString().replace("\\", "\\\\").replace("'", "\\'")
            LogUtils.d("TRLog", "Sending user attributes: $jsonAttributes")
            orchestrator?.evaluateJavascript(
                "sendUserAttributes('$escapedAttributes', ${initOptions?.clearPreviousAttributes ?: false})"
            )
        }
    }

    internal fun sdkState(): SdkState {
        return sdkStateHolder.state
    }

    fun sendUserAttributes(
        userAttributes: HashMap<String, Any>,
        clearPreviousAttributes: Boolean? = false,
        errorCallback: TRErrorCallback,
    ) {
        // The JSON is built before the identifier check, so it is discarded when the identifier is
        // empty.
        val jsonAttributes = JSONObject(userAttributes)
        if (userIdentifier.isEmpty()) {
            LogUtils.e("TRLog", TapErrorCodes.MISSING_USER_IDENTIFIER.errorMessage())
            errorCallback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.MISSING_USER_IDENTIFIER.code,
                    TapErrorCodes.MISSING_USER_IDENTIFIER.errorMessage()
                )
            )
            return
        }

        // Escape backslashes and single quotes for the JavaScript string literal
        val escapedAttributes = jsonAttributes.toString().replace("\\", "\\\\").replace("'", "\\'")
        LogUtils.d("TRLog", "Sending user attributes: $escapedAttributes")
        // The escaped string goes to sendUserAttributesListener on the IO dispatcher, so this
        // method returns before that runs. Example: a value it's becomes it\'s.
        CoroutineScope(Dispatchers.IO).launch {
            sendUserAttributesListener(
                this@MinoLin,
                escapedAttributes,
                clearPreviousAttributes,
                errorCallback
            )
        }
    }

    fun setUserIdentifier(userIdentifier: String) {
        // The field is updated synchronously; setUserIdentifierListener is then called on the IO
        // dispatcher.
        this.userIdentifier = userIdentifier
        CoroutineScope(Dispatchers.IO).launch {
            setUserIdentifierListener(this@MinoLin, userIdentifier)
        }
    }

    internal fun setOrchestratorWebViewCallback(webViewCallback: (TRWebViewState) -> Unit) {
        orchestrator?.webViewCallback = webViewCallback
    }

    /**
     * This method displays content for given placement tag.
     */
    @Deprecated(
        "No longer need application parameter",
        ReplaceWith("showContentForPlacement(tag, contentCallback, customParameters, errorCallback)"),
        DeprecationLevel.WARNING
    )
    /**
     * The application argument is ignored; the call goes to the overload without it.
     */
    fun showContentForPlacement(
        tag: String,
        application: Application,
        contentCallback: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorCallback: TRErrorCallback,
    ) {
        showContentForPlacement(tag, contentCallback, customParameters, errorCallback)
    }

    /**
     * This method displays content for given placement tag.
     */
    fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorCallback: TRErrorCallback,
    ) {
        // The error callback is stored only when every check passes; a failed check reports
        // through the argument alone.
        if (canShowContentForPlacement(tag, errorCallback)) {
            this.errorCallback = errorCallback
            orchestrator?.contentCallback = contentCallback
            // The placement is looked up again here after the check, so currentPlacement reflects
            // storage at that moment.
            currentPlacement = PlacementStorage.getPlacementByTag(tag)

            // Custom parameters get the same backslash and quote escaping as user attributes,
            // since they sit inside a single-quoted JavaScript literal.
            val customParamsJson = customParameters?.let { JSONObject(it).toString().replace("\\", "\\\\").replace("'", "\\'") }

            // Example: tag main with no custom parameters becomes showContentForPlacement('main',
            // ''), with the second argument an empty literal.
            orchestrator?.evaluateJavascript(
                "showContentForPlacement('${tag}', '${customParamsJson ?: ""}')"
            )
        }
    }

    internal fun wasBuiltWithUnity(): Boolean {
        // Returns true only if Class.forName can load the named class.
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
            return true
        } catch (e: ClassNotFoundException) {
            return false
        }
    }
}
