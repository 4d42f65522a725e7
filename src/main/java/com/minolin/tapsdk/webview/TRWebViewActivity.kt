/*
 * Hosts a survey wall in an activity: a toolbar above a WebView that is stored on the shared
 * MinoLin orchestrator rather than on the activity, so the view can outlast a recreation. onCreate
 * decodes the configuration from the intent extras, builds or reuses the web view, wires the
 * toolbar and back handling, and registers an orchestrator callback that switches back presses
 * between closing the wall and asking to abandon the survey. Page loads and errors are reported to
 * the page through evaluateJavascript. Links to the offer router get security token and timestamp
 * query parameters taken from the hash for the current placement's tag. The restore flag decides
 * whether onDestroy destroys the shared web view or leaves it for the recreated activity.
 */
package com.minolin.tapsdk.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toolbar

import androidx.core.content.ContextCompat

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRSurveyInterface
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.configuration.TRConfigurationWebView
import com.minolin.tapsdk.state.EventType
import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.utils.LogUtils

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

internal class TRWebViewActivity : Activity() {
    /**
     * True from onSaveInstanceState until the next onResume or initWebView; while true, onDestroy
     * keeps the orchestrator's web view alive and initWebView hands it back instead of building a
     * new one.
     */
    private var restore: Boolean = false
    /**
     * Default Json instance, used only by setupConfig to decode the configuration extra.
     */
    private val json: Json = Json { }

    private val TAG = "TRLog_WVA"

    /**
     * Assigned only in setupConfig, and only when the intent carries a "configuration" string;
     * setupToolbar, configureWebView and showAbandonDialog read it, so they throw on access when
     * that extra is absent.
     */
    private lateinit var config: TRConfiguration

    /**
     * Set to ShowCloseButton in configureWebViewCallback and then moved by orchestrator callbacks;
     * both the hardware back and the toolbar arrow read it to choose between closing the wall and
     * the abandon dialog.
     */
    private lateinit var backButtonState: TRWebViewState

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils.internal(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        // A recreated activity reads back the flag written by onSaveInstanceState, so initWebView
        // reuses the existing web view instead of creating one.
        savedInstanceState?.let {
            restore = it.getBoolean("restore", false)
        }

        // don't start survey activity without an orchestrator
        val orchestrator = MinoLin.orchestrator
        if (orchestrator == null) {
            LogUtils.e(TAG, "onCreate() orchestrator null.  exit survey wall.")
            finish()
            return
        }

        val toolbar = Toolbar(this)

        // setupConfig must run before setupToolbar and configureWebView, which read config;
        // initWebView runs before setupToolbar so the toolbar listeners capture the same web view
        // that goes into the layout.
        setupConfig()

        val webView = initWebView()

        setupToolbar(toolbar, webView)

        // Sets backButtonState before any back press can read it.
        configureWebViewCallback()
        configureWebView(webView)

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
        )
        layout.addView(toolbar)
        layout.addView(webView)

        setContentView(layout)

        // The portrait request is posted to the web view's message queue, so it runs after
        // setContentView; tablets keep their current orientation.
        if (!isTablet) {
            webView.post {
                // Lock screen orientation to portrait if not tablet
                this@TRWebViewActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    override fun onDestroy() {
        LogUtils.internal(TAG, "onDestroy()")

        super.onDestroy()

        // Removes the shared web view from this activity's layout, so a recreated activity can add
        // it to its own layout.
        detachWebView()

        // if we are not restoring the session
        if (restore == false) {
            // destroy the web view on the orchestrator
            destroyWebView()
        }

        // The callback set in configureWebViewCallback captures this activity; clearing it stops
        // later states from calling finish or writing backButtonState on a destroyed instance.
        MinoLin.orchestrator?.webViewCallback = null
        MinoLin.orchestrator?.webViewMessage = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        LogUtils.internal(TAG, "onSaveInstanceState()")

        // Saving state means the activity may be recreated, so the flag goes both into the bundle
        // and into the field that onDestroy checks.
        outState.putBoolean("restore", true)
        restore = true
    }

    override fun onResume() {
        super.onResume()
        // Back in the foreground, this instance is not being recreated: its onDestroy destroys
        // the web view again.
        restore = false

        // Finishes if the orchestrator or its web view is gone, which is the case after
        // destroyWebView has cleared the reference.
        if (MinoLin.orchestrator == null || MinoLin.orchestrator?.surveyWebView == null) {
            LogUtils.e(TAG, "onResume() orchestrator null.  exit survey wall.")
            finish()
            return
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Same choice as the toolbar's navigation listener. super.onBackPressed is never called,
        // so back never finishes the activity directly; with no orchestrator web view, nothing
        // happens.
        if (backButtonState == TRWebViewState.ShowCloseButton) {
            MinoLin.orchestrator?.evaluateJavascript("closeSurveyWall()")
        } else {
            MinoLin.orchestrator?.surveyWebView?.let { webView ->
                showAbandonDialog(webView)
            }
        }
    }

    /**
     * Read from a boolean resource, so the value follows the resource qualifiers for the current
     * device configuration.
     */
    private val isTablet: Boolean
        get() = resources.getBoolean(R.bool.isTablet)

    /**
     * Returns the orchestrator's shared web view. On restore it reuses the one kept from the
     * previous instance. Otherwise it builds a new view with JavaScript and DOM storage enabled
     * and a bridge named "Android" that opens offer URLs externally. It then hands the view to the
     * pending child-window message, installs the navigation client and stores the view on the
     * orchestrator. detachWebView runs first, so a reused view has no parent when onCreate adds it
     * to the new layout.
     */
    private fun initWebView(): WebView {
        detachWebView()

        if (restore == true) {
            // The flag is consumed here, so a later initWebView in the same instance builds a
            // fresh view.
            restore = false
            return MinoLin.orchestrator!!.surveyWebView!!
        }

        MinoLin.orchestrator?.let { orchestrator ->
            val webView = WebView(this)
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true

            webView.addJavascriptInterface(
                TRSurveyInterface { surveyOfferWallUrl ->
                    handleOfferNavigation(surveyOfferWallUrl, webView.context)
                },
                "Android",
            )

            // When a pending child-window message exists, its WebViewTransport receives this view
            // and the message is sent to its target; a null message, or one with no target, is
            // reported as an SDK error event instead.
            val message = MinoLin.childWebViewMessage()
            (message?.obj as WebView.WebViewTransport?)?.webView = webView
            when (message?.target) {
                null -> {
                    MinoLin.orchestrator?.captureSdkEvent(
                        SdkEventDetail("WebViewTransport - Target Was Null", "TRWebViewActivity"),
                        EventType.ERROR,
                        LogLevel.ERROR,
                        true,
                    )
                }
                else -> {
                    message?.sendToTarget()
                }
            }

            webView.webViewClient = object : WebViewClient() {
                // handle navigation in webview
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Offer-router URLs that gain a token are loaded by didLoadUrlWithToken. When
                    // the view has no current URL, the request is loaded directly. Both true
                    // returns cancel the WebView's own load; false lets the WebView load the URL
                    // itself.
                    val didLoadWithToken = didLoadUrlWithToken(request.url.toString(), view)
                    if (didLoadWithToken != null) {
                        return true
                    } else if (view.url == null) {
                        view.loadUrl(request.url.toString())
                        return true
                    }

                    return false
                }

                // Passes no error, so the page receives the text "null" for both the description
                // and the code.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // send javascript
                    sendNavigationMessage(view, null)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)

                    // send javascript
                    sendNavigationMessage(view, error)
                }

                private fun sendNavigationMessage(view: WebView?, error: WebResourceError?) {
                    val func =
                        "handleSurveyWallRedirect(${jsStringLiteral(view?.url)}, " +
                            "${jsStringLiteral(error?.description)}, ${jsStringLiteral(error?.errorCode)})"
                    MinoLin.orchestrator?.evaluateJavascript(func)
                }
            }
            orchestrator.surveyWebView = webView
        }

        return MinoLin.orchestrator?.surveyWebView!!
    }

    // quoted and escaped javascript string literal of the value's text
    private fun jsStringLiteral(value: Any?): String {
        // The string form of JsonPrimitive is a quoted JSON string literal with escapes, so
        // quotes, backslashes and newlines in a URL or error text stay inside the argument.
        return JsonPrimitive(value.toString()).toString()
    }

    /**
     * The cast throws when the view has no parent; that is caught and logged as expected, so
     * calling this on an unattached view has no other effect.
     */
    private fun detachWebView() {
        MinoLin.orchestrator?.surveyWebView?.let { webView ->
            try {
                (webView.parent as ViewGroup).removeView(webView)
                LogUtils.internal(TAG, "detachWebView(). removed global webView from parent")
            } catch (e: Exception) {
                LogUtils.internal(TAG, "detachWebView(). global webView does not have parent (ok)")
            }
        }
    }

    /**
     * Destroys and then forgets the shared web view; the reference is cleared even when destroy
     * throws, so onResume and initWebView afterwards see no view.
     */
    private fun destroyWebView() {
        MinoLin.orchestrator?.surveyWebView?.let { webView ->
            try {
                webView.destroy()
                LogUtils.internal(TAG, "destroyWebView(). destroyed webView")
            } catch (e: Exception) {
                LogUtils.internal(TAG, "destroyWebView(). did not destroy webView: $e")
            }
        }
        MinoLin.orchestrator?.surveyWebView = null
    }

    // dimensions of browser viewport
    private fun configureWebView(webView: WebView) {
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        val surveyWebViewConfig: TRConfigurationWebView? = config.webview
        // Vertical scrolling stays on only when the config sets scrolling to 1; a missing webview
        // config turns it off.
        webView.isVerticalScrollBarEnabled = surveyWebViewConfig?.scrolling == 1

        val frame = surveyWebViewConfig?.frame
        // Frame values are dp scaled by the system density, so width 300 at density 2.0 gives 600
        // px; a missing frame or dimension falls back to MATCH_PARENT size and zero margins.
        val params = RelativeLayout.LayoutParams(
            withDensity(frame?.width)?.toInt() ?: ViewGroup.LayoutParams.MATCH_PARENT, // w
            withDensity(frame?.height)?.toInt() ?: ViewGroup.LayoutParams.MATCH_PARENT, // h
        )
        params.leftMargin = withDensity(frame?.x)?.toInt() ?: 0
        params.topMargin = withDensity(frame?.y)?.toInt() ?: 0
        webView.layoutParams = params

        // layer corner radius applied to the web view background.
        surveyWebViewConfig?.layer?.let { layer ->
            val gd = GradientDrawable()
            // Applied without density scaling, unlike the frame values.
            layer.cornerRadius?.let { gd.cornerRadius = it.toFloat() }
            webView.background = gd
        }
    }

    /**
     * Uses the system display density, not the activity's resources, and truncates the product:
     * 12.5 dp at 2.75 gives 34.375, which becomes 34. A null input gives null.
     */
    private fun withDensity(num: Float?): Int? {
        val density = Resources.getSystem().displayMetrics.density
        return num?.times(density)?.toInt()
    }

    // handle orchestrator callback
    private fun configureWebViewCallback() {
        // Reset on every registration, including after recreation, so a new instance starts with
        // close behaviour until the orchestrator reports otherwise.
        backButtonState = TRWebViewState.ShowCloseButton
        MinoLin.setOrchestratorWebViewCallback { webViewState ->
            when (webViewState) {
                is TRWebViewState.CloseWebView -> {
                    // onDestroy then uses the restore flag to decide whether the shared web view
                    // is destroyed.
                    finish()
                }
                is TRWebViewState.UpdateWebViewDimensions -> {}

                TRWebViewState.ShowAbandonButton -> {
                    backButtonState = webViewState
                }
                TRWebViewState.ShowCloseButton -> {
                    backButtonState = webViewState
                }
            }
        }
    }

    /**
     * Returns true only when the URL contains "/router/offers" and getUrlWithSecurityToken yields
     * a changed URL, which is then loaded. Every other case returns null, including a thrown
     * exception, which is reported as an SDK event. Callers test only for non-null; false is never
     * returned.
     */
    private fun didLoadUrlWithToken(url: String?, view: WebView): Boolean? {
        try {
            // A null url becomes the text "null" here and fails the check.
            if (url.toString().contains("/router/offers")) {
                val urlWithToken = getUrlWithSecurityToken(url.toString())
                urlWithToken?.let {
                    view.loadUrl(urlWithToken)
                    return true
                }
                return null
            }

            return null
        } catch (e: Exception) {
            MinoLin.orchestrator?.captureSdkEvent(
                SdkEventDetail("[didLoadUrlWithToken] ${e.message}", "TRWebViewActivity"),
                EventType.ERROR,
                LogLevel.ERROR,
                false,
            )
        }

        return null
    }

    // build security q string
    private fun getUrlWithSecurityToken(url: String): String? {
        // Looks up the hash by the current placement's tag; no placement, no tag or no hash gives
        // null. takeIf also gives null when both parameters already hold the same values, so a URL
        // that already carries this token is not loaded again.
        val placement = MinoLin.currentPlacement
        placement?.tag?.let { tag ->
            return MinoLin.securityHashes[tag]?.let {
                setUrlQueryParameters(
                    url,
                    hashMapOf(
                        "sec_token" to it.token!!,
                        "sec_timestamp" to it.timestamp!!,
                    ),
                ).takeIf { newUrl -> newUrl != url }
            }
        }
        return null
    }

    // set or replace query parameters for key and value specified in hash map
    private fun setUrlQueryParameters(url: String, params: HashMap<String, String>): String {
        var urlAfter = url
        for (entry in params.entries) {
            val key = entry.key
            val value = entry.value
            // A fresh sanitizer for each key also sees parameters appended for earlier keys.
            val sanitizer = UrlQuerySanitizer(urlAfter)
            val existingValue = sanitizer.getValue(key)

            if (existingValue == null) {
                urlAfter = Uri.parse(urlAfter).buildUpon().appendQueryParameter(key, value).build().toString()
            } else {
                if (existingValue != value) {
                    // Present key with a different value: only that parameter's value is
                    // replaced, encoded as an appended one is.
                    urlAfter = urlAfter.replace(Regex("([?&]${Regex.escape(key)}=)[^&#]*"), "\$1${Uri.encode(value)}")
                }
            }
        }

        return urlAfter
    }

    /**
     * The back arrow, reload and rotate buttons are added only when the config has a navigation
     * bar; without one the toolbar stays empty. Color.parseColor throws on a malformed color
     * string.
     */
    private fun setupToolbar(toolbar: Toolbar, webView: WebView) {
        config.navigationBar?.let { navigationBarConfiguration ->
            toolbar.title = navigationBarConfiguration.title
            toolbar.background = ColorDrawable(Color.parseColor(navigationBarConfiguration.backgroundColor))
            toolbar.navigationIcon =
                ContextCompat.getDrawable(this, R.drawable.baseline_arrow_back_black_18)
            toolbar.setNavigationOnClickListener {
                val orchestrator = MinoLin.orchestrator
                // back button
                when (backButtonState) {
                    TRWebViewState.ShowCloseButton -> {
                        // closeSurveyWall
                        orchestrator?.evaluateJavascript("closeSurveyWall()")
                    }
                    // confirm abandoning with the user
                    else -> {
                        showAbandonDialog(webView)
                    }
                }
            }

            // Create reload button
            val reloadIcon = ContextCompat.getDrawable(toolbar.context, R.drawable.ic_reload_black_24dp)

            val reloadButton = ImageButton(toolbar.context).apply {
                setImageDrawable(reloadIcon)
                setBackgroundColor(Color.TRANSPARENT)
            }

            // Both buttons use END gravity, with end margins of 16 and 28 dp; reload is added
            // first.
            val reloadButtonLayoutParams = Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT,
                Gravity.END,
            )

            reloadButtonLayoutParams.marginEnd = dpToPx(16, reloadButton.context)
            reloadButton.layoutParams = reloadButtonLayoutParams

            reloadButton.setOnClickListener {
                pageReloadCallback(webView)
            }

            // Create rotate button
            val rotateIcon = ContextCompat.getDrawable(toolbar.context, R.drawable.mobile_devices_rotate)
            if (rotateIcon != null) {
                rotateIcon.setTint(Color.BLACK)
            }

            val rotateButton = ImageButton(toolbar.context).apply {
                setImageDrawable(rotateIcon)
                setBackgroundColor(Color.TRANSPARENT)
            }

            val rotateButtonLayoutParams = Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT,
                Gravity.END,
            )

            rotateButtonLayoutParams.marginEnd = dpToPx(28, rotateButton.context)
            rotateButton.layoutParams = rotateButtonLayoutParams

            rotateButton.setOnClickListener {
                rotateScreen()
            }

            toolbar.addView(reloadButton)

            // Only phones get the rotate button, which can override the portrait lock that
            // onCreate sets.
            if (!isTablet) {
                toolbar.addView(rotateButton)
            }
        }
    }

    /**
     * With doOpposite the label names the orientation the device is not in, otherwise the current
     * one, followed by " | "; for example, in portrait, true gives the landscape string.
     */
    private fun rotateLabel(doOpposite: Boolean): String {
        var label = if (doOpposite) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                R.string.landscape
            } else {
                R.string.portrait
            }
        } else {
            if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                R.string.landscape
            } else {
                R.string.portrait
            }
        }

        return getString(label) + " | "
    }

    /**
     * An offer URL that gains a token is loaded afresh with the new parameters; when the token
     * step yields null, a plain reload follows.
     */
    private fun pageReloadCallback(webView: WebView) {
        // reload with the security token when the url needs it
        didLoadUrlWithToken(webView.url, webView)?.let {
            return
        }

        // otherwise plain reload
        webView.reload()
    }

    // toggle between portrait and landscape
    private fun rotateScreen() {
        // Any orientation other than portrait, including undefined, switches to portrait.
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Uses the given context's display metrics and truncates, so 16 dp at density 2.625 gives 42.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics,
        ).toInt()
    }

    /**
     * Reached through the JavaScript bridge; opens the URL with ACTION_VIEW through the web view's
     * context. A missing handler or a bad URL throws, and that is reported as an SDK event instead
     * of crashing the activity.
     */
    private fun handleOfferNavigation(surveyOfferWallUrl: String, context: Context) {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(surveyOfferWallUrl))
            context.startActivity(browserIntent)
        } catch (e: Exception) {
            MinoLin.orchestrator?.captureSdkEvent(
                SdkEventDetail("[handleOfferNavigation] ${e.message}", "TRWebViewActivity"),
                EventType.ERROR,
                LogLevel.ERROR,
                false,
            )
        }
    }

    /**
     * The title, message and button labels come from the navigation bar's abandon item and may be
     * null. Confirming runs abandonSurvey() in the page and clears the web view's history once the
     * script returns; the activity is not finished here. The background color is set after show.
     */
    private fun showAbandonDialog(webView: WebView) {
        val alertDialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        alertDialogBuilder.setTitle(
            config.navigationBar?.abandonNavItem?.title,
        )
        alertDialogBuilder.setMessage(
            config.navigationBar?.abandonNavItem?.abandonModal?.message,
        )
        alertDialogBuilder.setPositiveButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.actionTitle,
        ) { dialog, which ->
            // abandonSurvey
            MinoLin.orchestrator?.evaluateJavascript("abandonSurvey()") { _ ->
                webView.clearHistory()
            }
        }
        alertDialogBuilder.setNegativeButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle,
        ) { dialog, which ->
            dialog.dismiss()
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()

        config.navigationBar?.backgroundColor?.let {
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(it)))
        }
    }

    private fun setupConfig() {
        // Without a "configuration" extra, config stays uninitialized; malformed JSON throws from
        // decodeFromString.
        intent?.extras?.getString("configuration")?.let { json ->
            config = this.json.decodeFromString<TRConfiguration>(json)
        }
    }
}
