/*
 * Shows a survey WebView inside a Dialog drawn over this otherwise empty activity, sized from
 * per-orientation TRConfiguration JSON passed in the intent extras. onCreate decodes both
 * configurations and picks one by current orientation. createDialog then gets the shared WebView
 * from initWebView, wires the page-state callback and back key, and setDialogDimensions sizes and
 * shows the window. State messages from the page switch back-key behavior, close the dialog or
 * resize it. The restore flag, set in onSaveInstanceState and cleared in onResume, decides whether
 * onDestroy keeps the shared WebView for a recreated instance or destroys it.
 */
package com.minolin.tapsdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.configuration.Frame
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.TapErrorCodes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.json.JSONObject

/**
 * Hosts the survey dialog over an otherwise empty activity. The WebView lives in
 * MinoLin.orchestrator.dialogWebView rather than in this activity, so it can outlive a
 * recreated instance.
 */
internal class TRDialogActivity : Activity() {

    private val TAG = "TRLog_DA"

    /**
     * Created in createDialog; onConfigurationChanged dereferences it with !!, so it must exist
     * before a configuration change arrives.
     */
    private var dialog: Dialog? = null
    /**
     * Pixel height last reported by an UpdateWebViewDimensions state. -1 means none has been
     * reported, so setDialogDimensions uses the configured frame height and top gravity.
     */
    var dialogPreviousHeight: Int = -1

    /**
     * Decoded from intent extras in onCreate and set back to null by the dialog's cancel listener,
     * after which any refresh reports a missing-attribute error.
     */
    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null

    /**
     * Extra fields in the configuration JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private var errorCallback: TRErrorCallback = TRErrorCallback {}
    /**
     * Assigned in configureWebViewCallback before the back-key listener that reads it is
     * installed.
     */
    private lateinit var backButtonState: TRWebViewState
    var doAnimation: Boolean = true
    /**
     * True from onSaveInstanceState until onResume or until the recreated instance's initWebView
     * consumes it. While true, onDestroy dismisses rather than cancels and keeps the shared
     * WebView alive.
     */
    private var restore = false

    /**
     * Cancelling, unlike dismissing, fires the cancel listener set in createDialog, which sends
     * closeDialog() to the page and clears both configurations. finish() runs even when the dialog
     * is null or hidden.
     */
    private fun cancel() {
        dialog?.let {
            if (it.isShowing) {
                it.cancel()
                LogUtils.internal(TAG, "cancel dialog and invisible activity")
            }
        }
        finish()
    }

    /**
     * Returns match-parent layout params that createDialog passes to addContentView. The vertical
     * scrollbar ends up enabled only when webview.scrolling is exactly 1, so a null config
     * disables it, while the horizontal one stays enabled.
     */
    private fun configureWebView(webView: WebView, config: TRConfiguration?): ViewGroup.LayoutParams {
        webView.apply {
            // set default in case of missing config
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = true
            // scrolling value from server only impacts vertical scrolling
            isVerticalScrollBarEnabled = config?.webview?.scrolling == 1
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return layoutParams
        }
    }

    private fun configureWebViewCallback(dialog: Dialog) {
        // Each new dialog starts in the close state, so the back key closes it until the page
        // reports ShowAbandonButton.
        backButtonState = TRWebViewState.ShowCloseButton

        MinoLin.setOrchestratorWebViewCallback { webViewState ->

            when (webViewState) {
                is TRWebViewState.ShowAbandonButton -> {
                    backButtonState = TRWebViewState.ShowAbandonButton
                }

                is TRWebViewState.ShowCloseButton -> {
                    backButtonState = TRWebViewState.ShowCloseButton
                }

                is TRWebViewState.CloseWebView -> {
                    cancel()
                }

                is TRWebViewState.UpdateWebViewDimensions -> {
                    // Window changes are made on the main dispatcher. For example, a height of
                    // 300f at density 2.0 becomes 600 px, stored and then applied with bottom
                    // gravity. A null height changes nothing.
                    CoroutineScope(Dispatchers.Main).launch {
                        // resize the dialog to the new height, anchored at the bottom
                        webViewState.height.withDensityForCoordinates()?.let { height ->
                            dialogPreviousHeight = height
                            refreshDialogDimensions(dialog, errorCallback)
                        }
                    }
                }

                else -> {
                    // Any other state is only logged.
                    LogUtils.internal(TAG, "configureWebViewCallback webViewState: $webViewState")
                }
            }
        }
    }

    /**
     * Order matters: the WebView must be detached or created before addContentView, and callbacks
     * must be wired before sizing, because setDialogDimensions shows the dialog. With a null
     * config, sizing returns silently (isResize is false) and onDialogConfigError then reports and
     * closes.
     */
    private fun createDialog(
        errorCallback: TRErrorCallback,
        dialogConfiguration: TRConfiguration?,
    ) {
        dialog = Dialog(this@TRDialogActivity)
        val webView = initWebView()
        dialog?.let { dialog ->
            configureWebViewCallback(dialog)
            setDialogOnBackPressed(dialog, dialogConfiguration)
            dialog.addContentView(webView, configureWebView(webView, dialogConfiguration))
            setDialogDimensions(dialog, dialogConfiguration, errorCallback, isResize = false)

            val allowsTouchPassThrough = dialogConfiguration?.view?.allowsTouchPassthrough == 1
            // A touch outside cancels the dialog only when allowsTouchPassthrough is 1.
            dialog.setCanceledOnTouchOutside(allowsTouchPassThrough)

            dialog.setOnCancelListener {
                MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
                portraitConfiguration = null
                landscapeConfiguration = null
            }

            if (dialogConfiguration == null) {
                onDialogConfigError(errorCallback)
                return
            }

            // Reached only with a non-null config, because the null case returns above.
            dialog.window?.let {
                it.setWindowAnimations(R.style.DialogAnimation)
                it.setDimAmount(0f)
            }
        }
    }

    /**
     * Clears the orchestrator's reference even when destroy() throws, so the next initWebView
     * builds a fresh WebView.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun destroyWebView() {
        MinoLin.orchestrator?.dialogWebView?.let {
            try {
                it.destroy()
                LogUtils.internal(TAG, "destroyWebView(). destroyed webView")
            } catch (e: Exception) {
                LogUtils.internal(TAG, "destroyWebView(). did not destroy webView: $e")
            }
        }
        MinoLin.orchestrator?.dialogWebView = null
    }

    /**
     * A View can have only one parent, so the shared WebView is removed from its previous dialog
     * before it is added to a new one. When it has no parent, the cast throws, and that is caught
     * and logged.
     */
    private fun detachWebView() {
        MinoLin.orchestrator?.dialogWebView?.let {
            try {
                val parent = it.parent as ViewGroup
                parent.removeView(it)
                LogUtils.internal(TAG, "detachWebView(). removed global webView from parent")
            } catch (e: Exception) {
                LogUtils.internal(TAG, "detachWebView(). global webView does not have parent (ok)")
            }
        }
    }

    /**
     * Builds a new drawable on each access: a transparent fill with all eight corner radii equal,
     * used as the dialog window background.
     */
    private val roundedCornerDrawable: GradientDrawable
        get() = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = FloatArray(8) { 20f }
            setColor(Color.TRANSPARENT)
        }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(): WebView {
        // The WebView is detached from any earlier parent before either branch runs.
        detachWebView()

        // After recreation the existing WebView keeps its loaded page. The flag is consumed here,
        // and the !! throws if the orchestrator or its WebView is null.
        if (restore) {
            restore = false // reset
            return MinoLin.orchestrator?.dialogWebView!!
        }

        val childWebViewMessage = MinoLin.childWebViewMessage()

        MinoLin.orchestrator?.let { orchestrator ->
            orchestrator.dialogWebView = WebView(this@TRDialogActivity).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                setBackgroundColor(Color.TRANSPARENT)
                @Suppress("TooGenericExceptionCaught")
                if (childWebViewMessage != null && childWebViewMessage.obj != null) {
                    try {
                        val webViewTransport = childWebViewMessage.obj as WebView.WebViewTransport
                        webViewTransport.webView = this
                        childWebViewMessage.sendToTarget()
                    } catch (error: Throwable) {
                        cancel()
                    }
                }
                webViewClient = object : WebViewClient() {

                    // Runs after each page load and reports the URL with no error, so the
                    // description and code arrive as the string "null".
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        sendNavigationMessage(view, null)
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?,
                    ) {
                        super.onReceivedError(view, request, error)
                        sendNavigationMessage(view, error)
                    }

                    // URLs under the fixed legal prefix open in a separate TRSimpleWebView
                    // activity. Other valid URLs are loaded into this same view and return true.
                    // Invalid ones, such as a custom scheme, return false so the WebView handles
                    // them itself.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val url = request.url
                        val urlStr = url.toString()

                        if (urlStr.startsWith("https://www.minolin.com/legal/")) {
                            startActivityForUrl(view, url)
                            return true
                        }

                        return if (URLUtil.isValidUrl(urlStr)) {
                            view.loadUrl(urlStr)
                            true
                        } else {
                            false
                        }
                    }

                    private fun startActivityForUrl(view: WebView, url: Uri) {
                        val intent = Intent(this@TRDialogActivity, TRSimpleWebView::class.java)
                        intent.data = url
                        // Needed because the intent is started with this activity as context but
                        // placed in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this@TRDialogActivity.startActivity(intent)
                    }

                    // Each value is passed through JSONObject.quote. A null description becomes
                    // "\"null\"", and a URL containing a double quote gets it escaped as \" inside
                    // the literal.
                    private fun sendNavigationMessage(view: WebView?, error: WebResourceError?) {
                        val errorCode = error?.errorCode
                        val description = error?.description
                        // quote the values so they cannot break out of the JavaScript string literals
                        val quotedUrl = JSONObject.quote(view?.url.toString())
                        val quotedDescription = JSONObject.quote(description.toString())
                        val quotedErrorCode = JSONObject.quote(errorCode.toString())
                        val js = "handleSurveyWallRedirect($quotedUrl, $quotedDescription, $quotedErrorCode)"
                        MinoLin.orchestrator?.evaluateJavascript(js)
                    }
                }
            }
        }

        return MinoLin.orchestrator?.dialogWebView!!
    }

    /**
     * Tells the page to close, reports MISSING_ATTRIBUTE to the callback, then cancels the dialog
     * and finishes the activity.
     */
    private fun onDialogConfigError(errorCallback: TRErrorCallback) {
        MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
        errorCallback.onMinoLinDidError(
            TRError(
                TapErrorCodes.MISSING_ATTRIBUTE.code,
                TapErrorCodes.MISSING_ATTRIBUTE.errorMessage(),
            ),
        )
        cancel()
    }

    /**
     * Every orientation other than portrait, including undefined, uses the landscape
     * configuration.
     */
    private fun openDialog() {
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                createDialog(errorCallback, portraitConfiguration)
            }

            else -> {
                createDialog(errorCallback, landscapeConfiguration)
            }
        }
    }

    /**
     * Always passes isResize = true, so a null configuration here is reported as an error and the
     * dialog closes.
     */
    private fun refreshDialogDimensions(
        dialog: Dialog,
        errorCallback: TRErrorCallback,
    ) {
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                setDialogDimensions(
                    dialog,
                    portraitConfiguration,
                    errorCallback,
                    isResize = true,
                )
            }

            else -> {
                setDialogDimensions(
                    dialog,
                    landscapeConfiguration,
                    errorCallback,
                    isResize = true,
                )
            }
        }
    }

    /**
     * Shows the dialog only when the frame has both a width and a height. Otherwise it reports
     * MISSING_ATTRIBUTE and leaves the window unchanged. Example at density 2: width 320, height
     * 480, x 0, y 40 gives 640×960 at (0, 80), top-start. After a resize report of 600 px, height
     * becomes 600 with bottom-start gravity, so y is measured from the bottom edge.
     */
    private fun setDialogDimensions(
        dialog: Dialog,
        webViewConfig: TRConfiguration?,
        errorCallback: TRErrorCallback,
        isResize: Boolean,
    ) {
        val frameData: Frame? = webViewConfig?.webview?.frame
        val window = dialog.window

        if (webViewConfig == null) {
            if (isResize) {
                onDialogConfigError(errorCallback)
            }
            return
        }

        val param = WindowManager.LayoutParams().apply {
            // Starts from the window's current attributes so flags already set on the window are
            // kept.
            copyFrom(window?.attributes)
            windowAnimations = R.style.QuickQuestionsAnimation
            gravity = if ((dialogPreviousHeight != -1) && isResize) Gravity.BOTTOM or Gravity.START else Gravity.TOP or Gravity.START
        }
        if (frameData?.width != null) {
            // The !! holds because withDensityForCoordinates returns non-null for a non-null
            // receiver, which the checks above guarantee.
            param.width = frameData.width.withDensityForCoordinates()!!
            if (frameData.height != null) {
                param.height = if ((dialogPreviousHeight == -1) || !isResize) {
                    frameData.height.withDensityForCoordinates()!!
                } else {
                    dialogPreviousHeight
                }

                // set x and y
                param.x = frameData.x.withDensityForCoordinates() ?: 0
                param.y = frameData.y.withDensityForCoordinates() ?: 0

                // add the corner radius
                window?.apply {
                    attributes = param
                    setBackgroundDrawable(roundedCornerDrawable)
                }
                // Called on every successful sizing, so rotation and resize both redisplay the
                // dialog.
                dialog.show()
                LogUtils.internal(TAG, "dialog.show()")
            } else {
                errorCallback.onMinoLinDidError(
                    TRError(
                        TapErrorCodes.MISSING_ATTRIBUTE.code,
                        TapErrorCodes.MISSING_ATTRIBUTE.errorMessage(),
                    ),
                )
            }
        } else {
            errorCallback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.MISSING_ATTRIBUTE.code,
                    TapErrorCodes.MISSING_ATTRIBUTE.errorMessage(),
                ),
            )
        }
    }

    @Suppress("NestedBlockDepth")
    private fun setDialogOnBackPressed(dialog: Dialog, trConfig: TRConfiguration?) {
        // Only the back key's ACTION_UP is consumed. Its ACTION_DOWN and all other keys return
        // false and pass through.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                when (backButtonState) {
                    is TRWebViewState.ShowCloseButton -> {
                        cancel()
                        MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
                    }

                    else -> {
                        // In the abandon state, back asks for confirmation instead of closing.
                        showAbandonDialog(trConfig)
                    }
                }
                true
            } else {
                false
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun showAbandonDialog(config: TRConfiguration?) {
        // The positive button sends abandonSurvey() and leaves the next step to the page; the
        // negative button only closes the alert. Null fields in the configuration simply leave out
        // the title, message or buttons.
        AlertDialog.Builder(this@TRDialogActivity, android.R.style.Theme_Material_Light_Dialog).apply {
            setTitle(config?.navigationBar?.abandonNavItem?.title)
            setMessage(config?.navigationBar?.abandonNavItem?.abandonModal?.message)
            setPositiveButton(config?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) { _, _ ->
                MinoLin.orchestrator?.evaluateJavascript("abandonSurvey()")
            }
            setNegativeButton(config?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { alert, _ ->
                alert.dismiss()
            }
        }.create().apply {
            show()
            // A null or malformed color string makes parseColor throw. That is logged, and the
            // alert keeps its theme background.
            if (config?.navigationBar != null) {
                try {
                    window?.setBackgroundDrawable(
                        ColorDrawable(
                            Color.parseColor(config.navigationBar.backgroundColor),
                        ),
                    )
                } catch (e: Exception) {
                    LogUtils.e(TAG, "showAbandonDialog() could not set background drawable: $e")
                }
            }
        }
    }

    private fun disableTransitionAnimation(transitionType: Int) {
        // From API 34 the transition override is registered per type. Older versions fall back to
        // overridePendingTransition, which affects only the pending transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(transitionType, 0, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Converts dp values to pixels with the system display density, truncating toward zero. For
     * example, 10.5 at density 2.75 is 28.875, which becomes 28. Null stays null.
     */
    internal fun Float?.withDensityForCoordinates(): Int? {
        val density = Resources.getSystem().displayMetrics.density
        return if (this != null) {
            (this * density).toInt()
        } else {
            null
        }
    }

    /**
     * Called when the activity handles the change itself instead of being recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Dismissing does not fire the cancel listener, so the configurations survive for the
        // refresh below, which resizes and shows the dialog again with the new orientation's
        // config.
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
        val orientationName: String = when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> "portrait"
            else -> "landscape"
        }

        LogUtils.internal(TAG, "onConfigurationChanged new -> $orientationName")
        refreshDialogDimensions(dialog!!, errorCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before openDialog so that initWebView reuses the existing WebView after a
        // recreation.
        savedInstanceState?.getBoolean("restore", false)?.let {
            restore = it
        }

        LogUtils.internal(
            TAG,
            "onCreate sdkState: ${MinoLin.sdkState()}  orcaWebView: ${MinoLin.orchestrator?.orcaWebView}  webViewMessage: ${MinoLin.orchestrator?.webViewMessage?.what}  ${MinoLin.orchestrator?.webViewMessage?.arg1}  ${MinoLin.orchestrator?.webViewMessage?.arg2}  ${MinoLin.orchestrator?.webViewMessage?.obj} ",
        )

        // The default only logs. A callback registered with MinoLin replaces it.
        errorCallback = object : TRErrorCallback {
            override fun onMinoLinDidError(error: TRError) {
                LogUtils.internal(TAG, "error: $error")
            }
        }

        // A callback registered with MinoLin replaces the logging default.
        MinoLin.errorCallback?.let {
            errorCallback = it
        }

        // portrait
        intent.extras?.getString("portraitConfiguration")?.run {
            LogUtils.internal(TAG, "onCreate. portrait: $this")
            portraitConfiguration = json.decodeFromString(this)
        }

        // landscape
        intent.extras?.getString("landscapeConfiguration")?.run {
            LogUtils.internal(TAG, "onCreate. landscape: $this")
            landscapeConfiguration = json.decodeFromString(this)
        }

        openDialog()

        val frameLayout = FrameLayout(this)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        setContentView(frameLayout)

        // After the delay, the first touch on the activity's own layout, outside the dialog,
        // finishes the activity. The listener removes itself so it fires only once, and the
        // isDestroyed check skips activities already gone.
        frameLayout.postDelayed({
            if (!isDestroyed) {
                frameLayout.setOnTouchListener { _, _ ->
                    frameLayout.setOnTouchListener(null)
                    finish()
                    false
                }
            }
        }, 2000) // 2 seconds
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.internal(TAG, "onDestroy() restore state: $restore")
        // When recreating, dismiss keeps the cancel listener silent, so the page is not told to
        // close and the WebView survives for the next instance. Otherwise cancel notifies the page
        // and the WebView is destroyed below.
        dialog?.let {
            if (it.isShowing) {
                LogUtils.internal(TAG, "onDestroy dialog was showing, cancel")
                if (restore) {
                    it.dismiss()
                } else {
                    it.cancel()
                }
            }
        }
        detachWebView()

        if (!restore) destroyWebView()
    }

    override fun onPause() {
        LogUtils.internal(TAG, "onPause()")
        super.onPause()
        // Suppresses the close animation so the empty activity leaves without a visible
        // transition.
        disableTransitionAnimation(Activity.OVERRIDE_TRANSITION_CLOSE)
    }

    override fun onResume() {
        LogUtils.internal(TAG, "onResume()")
        super.onResume()
        // Suppresses the open animation so only the dialog's own window animation is seen.
        disableTransitionAnimation(Activity.OVERRIDE_TRANSITION_OPEN)
        // Back in the foreground, this instance is not being recreated: its onDestroy closes the
        // dialog and destroys the WebView again.
        restore = false

        // Without a shared WebView, for example when the orchestrator no longer exists, there is
        // nothing to show, so the activity exits.
        if ((MinoLin.orchestrator == null) || (MinoLin.orchestrator?.dialogWebView == null)) {
            LogUtils.e(TAG, "onResume() orchestrator null.  exit survey wall.")
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.internal(TAG, "onSaveInstanceState()")
        // Marks the saved state so the next onCreate reuses the shared WebView. Setting the field
        // as well makes this instance's onDestroy keep it.
        outState.putBoolean("restore", true)
        restore = true
    }
}
