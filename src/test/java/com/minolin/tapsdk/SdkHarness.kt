package com.minolin.tapsdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.minolin.tapsdk.callback.TRJSInterface
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.TRError
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the SDK from an Activity as a host app does, and lets a test play the survey page
 * through the "Android" bridge that the SDK registered on its orchestrator WebView.
 */
internal class SdkHarness(
    userIdentifier: String = "user-1",
    initOptions: TapInitOptions? = null,
    rewardCallback: TRRewardCallback? = null,
    tapDataCallback: TRQQDataCallback? = null,
) {
    val errors = CopyOnWriteArrayList<TRError>()
    var ready = 0
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val webView: WebView
    val url: String
    val page: TRJSInterface

    init {
        MinoLin.initialize(
            "token-1", userIdentifier, activity, rewardCallback, { errors.add(it) }, { ready++ },
            tapDataCallback, initOptions,
        )
        webView = MinoLin.orchestrator!!.orcaWebView!!
        url = await("the orchestrator url") { shadowOf(webView).lastLoadedUrl }
        page = shadowOf(webView).getJavascriptInterface("Android") as TRJSInterface
    }

    /** The page says it can respond and reports init, with the placements it has. */
    fun initializeFromPage(placements: String = "[]"): SdkHarness {
        page.orcaCanRespond(true)
        page.sdkInitialized("""{"user_identifier":"user-1","log_level":1}""")
        page.placements(placements)
        idle()
        return this
    }

    /** The last script the SDK evaluated on the page, once it satisfies the condition. */
    fun awaitScript(condition: (String) -> Boolean): String =
        await("a script") { shadowOf(webView).lastEvaluatedJavascript?.takeIf(condition) }

    companion object {
        fun setOnline(online: Boolean) {
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = ShadowNetworkCapabilities.newInstance()
            if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }

        /** A request the WebView hands its client, for a url. */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        // Work that runs on the IO dispatcher ends on the main looper.
        fun <T : Any> await(what: String, value: () -> T?): T {
            repeat(500) {
                idle()
                value()?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("never came: $what")
        }
    }
}
