package com.minolin.tapsdk

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.minolin.tapsdk.callback.TRJSInterface
import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.utils.LogUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MinoLinInitializeTest {

    @After
    fun tearDown() = MinoLin.quitAndCleanup()

    @Test
    fun initializeLoadsThePageAndIsReadyOnceThePageInitializes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var ready = 0
        MinoLin.initialize("token-1", "user-1", activity, errorCallback = {}, sdkReadyCallback = { ready++ })

        val webView = MinoLin.orchestrator!!.orcaWebView!!
        val url = awaitLoadedUrl(webView)
        assertTrue(url, url.contains("api_token=token-1") && url.contains("user_identifier=user-1"))
        assertTrue(url, url.endsWith("manual_init=0"))

        val page = shadowOf(webView).getJavascriptInterface("Android") as TRJSInterface
        page.orcaCanRespond(true)
        page.sdkInitialized("""{"user_identifier":"user-1","log_level":0}""")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, ready)
        assertEquals(SdkState.initialized, MinoLin.sdkState())
        assertEquals(LogLevel.DEBUG, LogUtils.currentLogLevel)
        assertEquals("storeSecret('SDK_SECRET_PLACEHOLDER')", shadowOf(webView).lastEvaluatedJavascript)

        MinoLin.initialize("token-1", "user-1", activity, errorCallback = {}, sdkReadyCallback = { ready++ })
        assertEquals(2, ready)
    }

    // The url is built on the IO dispatcher, then loaded on the main looper.
    private fun awaitLoadedUrl(webView: WebView): String {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(webView).lastLoadedUrl?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("the orchestrator url was never loaded")
    }
}
