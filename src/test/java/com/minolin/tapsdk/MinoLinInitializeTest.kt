/*
 * Checks initialization from the URL the SDK loads through to the ready state, including that a
 * second initialize call reports ready again.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.utils.LogUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MinoLinInitializeTest {

    /**
     * MinoLin keeps its state statically, so each test ends by clearing it.
     */
    @After
    fun tearDown() = MinoLin.quitAndCleanup()

    @Test
    fun initializeLoadsThePageAndIsReadyOnceThePageInitializes() {
        val sdk = SdkHarness()
        assertTrue(sdk.url, sdk.url.contains("api_token=token-1") && sdk.url.contains("user_identifier=user-1"))
        assertTrue(sdk.url, sdk.url.endsWith("manual_init=0"))

        sdk.page.orcaCanRespond(true)
        // log_level 0 is the DEBUG ordinal, checked below.
        sdk.page.sdkInitialized("""{"user_identifier":"user-1","log_level":0}""")
        SdkHarness.idle()

        assertEquals(1, sdk.ready)
        assertEquals(SdkState.initialized, MinoLin.sdkState())
        assertEquals(LogLevel.DEBUG, LogUtils.currentLogLevel)
        assertEquals("storeSecret('SDK_SECRET_PLACEHOLDER')", shadowOf(sdk.webView).lastEvaluatedJavascript)

        // Already initialized, the same token and user call sdkReadyCallback at once, with no page
        // round trip or idle in between.
        MinoLin.initialize("token-1", "user-1", sdk.activity, errorCallback = {}, sdkReadyCallback = { sdk.ready++ })
        assertEquals(2, sdk.ready)
    }
}
