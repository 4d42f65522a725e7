/*
 * Exercises MinoLin against a page that the test plays by calling the bridge methods on sdk.page
 * directly. It then reads what came back through the callbacks, sdk.errors and the scripts the
 * WebView evaluated. Scripts are evaluated off the test thread, so they are read through
 * awaitScript rather than right after the call. MinoLin state is global, so tearDown clears it
 * after every test.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.content.ComponentCallbacks2
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.state.SdkState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {

    /**
     * One placement with no error and one carrying its own error, so both outcomes of a known tag
     * are covered.
     */
    private val placements = """[{"tag":"wall"},{"tag":"capped","error":{"error_code":2001,"message":"capped"}}]"""

    @After
    fun tearDown() = MinoLin.quitAndCleanup()

    private class Content : TRContentCallback {
        val events = mutableListOf<String>()
        override fun onMinoLinContentShown(placementTag: String) { events += "shown $placementTag" }
        override fun onMinoLinContentDismissed(placementTag: String) { events += "dismissed $placementTag" }
    }

    private class Rewards : TRRewardCallback {
        val received = mutableListOf<TRReward>()
        override fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) { received += rewards }
    }

    @Test
    fun canShowContentForPlacement() {
        val errors = mutableListOf<TRError>()
        // Before any initialization the check fails and reports code 6000.
        assertFalse(MinoLin.canShowContentForPlacement("wall") { errors += it })
        assertEquals(6000, errors.last().code)

        SdkHarness().initializeFromPage(placements)
        // The check also needs the network reported online, not only the placements.
        SdkHarness.setOnline(true)
        assertTrue(MinoLin.canShowContentForPlacement("wall") { errors += it })
        assertFalse(MinoLin.canShowContentForPlacement("capped") { errors += it })
        // A placement that carries its own error returns that error unchanged.
        assertEquals(TRError(2001, "capped"), errors.last())
        assertFalse(MinoLin.canShowContentForPlacement("never-sent") { errors += it })
        // An unknown tag gets PlacementStorage's NO_CONTENT placement, whose code the test expects
        // to be 2001.
        assertEquals(2001, errors.last().code)

        SdkHarness.setOnline(false)
        assertFalse(MinoLin.canShowContentForPlacement("wall") { errors += it })
        // Going offline fails the check even for the valid placement, with code 1005.
        assertEquals(1005, errors.last().code)
        // Four failing checks give one error each; the successful check adds none.
        assertEquals(4, errors.size)
    }

    @Test
    fun rewardsReachTheRewardCallbackWithPayoutNames() {
        val rewards = Rewards()
        val sdk = SdkHarness(rewardCallback = rewards).initializeFromPage()
        // Payout codes are numbers in the JSON and names on TRReward. The second reward has no tag
        // or amount and still decodes.
        sdk.page.rewards("""[{"transactionIdentifier":"t1","placementTag":"wall","rewardAmount":5,"payoutEventType":3},{"transactionIdentifier":"t2","payoutEventType":9}]""")
        assertEquals(listOf("FULL_PAYOUT", "QUICK_QUESTIONS_PAYOUT"), rewards.received.map { it.payoutEventType })
        assertEquals(5f, rewards.received[0].rewardAmount)
    }

    @Test
    fun rewardsWithoutARewardCallbackOrWithAnUnknownPayoutCode() {
        val sdk = SdkHarness().initializeFromPage()
        sdk.page.rewards("""[{"transactionIdentifier":"t1","payoutEventType":3}]""")
        // No reward callback was given, so TRJSInterface.rewards takes its error branch.
        assertEquals(6005, sdk.errors.single().code)

        val rewards = Rewards()
        // Initializing again with a reward callback lets the next rewards through. A payout code
        // with no name decodes to null.
        MinoLin.initialize("token-1", "user-1", sdk.activity, rewards, { sdk.errors += it }, {})
        sdk.page.rewards("""[{"transactionIdentifier":"t2","payoutEventType":2}]""")
        assertNull(rewards.received.single().payoutEventType)
    }

    @Test
    fun quickQuestionDataReachesTheDataCallback() {
        var received: QQPayload? = null
        val sdk = SdkHarness(tapDataCallback = { received = it }).initializeFromPage()
        // Only the inner payload object reaches the data callback; its nested complete and
        // questions objects are decoded as well.
        sdk.page.quickQuestionData(
            """{"type":"qq","payload":{"survey_identifier":"s1","app_name":"app","api_token":"token-1",
            "sdk_version":"3.2.7","platform":"android","placement_tag":"qq","user_identifier":"user-1",
            "user_locale":"en","seen_at":"2026-12-01","complete":{"complete_identifier":"c1","completed_at":"2026-12-02"},
            "questions":[{"question_identifier":"q1","question_text":"Pets?","question_type":"single",
            "user_answer":{"value":"cat","identifiers":["a1"]}}],"target_audience":null}}"""
        )
        val payload = received!!
        assertEquals("s1", payload.surveyIdentifier)
        assertEquals("cat", payload.questions.single().userAnswer!!.value)
        assertEquals("c1", payload.complete!!.completeIdentifier)
    }

    @Test
    fun contentShownAndDismissedReachTheContentCallback() {
        val sdk = SdkHarness().initializeFromPage(placements)
        SdkHarness.setOnline(true)
        val content = Content()
        MinoLin.showContentForPlacement("wall", content, errorCallback = {})
        sdk.page.contentShown("wall")
        sdk.page.contentDismissed("wall")
        // Both events reach the callback passed to showContentForPlacement, in the order the page
        // sent them.
        assertEquals(listOf("shown wall", "dismissed wall"), content.events)
    }

    @Test
    fun pageConsoleLoadAndDecodeErrorsReachTheErrorCallback() {
        val sdk = SdkHarness().initializeFromPage()
        // Four error routes are checked in order. A page error passes through as sent, and a
        // console error gets the JS Error prefix. A load error keeps the WebView's description
        // with code 1005, and an undecodable payload becomes code 6004 with the decode message.
        sdk.page.error("""{"error_code":1002,"message":"Service unavailable"}""")
        shadowOf(sdk.webView).webChromeClient.onConsoleMessage(
            ConsoleMessage("boom", "page.js", 1, ConsoleMessage.MessageLevel.ERROR)
        )
        shadowOf(sdk.webView).webViewClient.onReceivedError(sdk.webView, SdkHarness.request(sdk.url), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        sdk.page.placements("not json")
        assertEquals(
            listOf(TRError(1002, "Service unavailable"), TRError(6004, "JS Error: boom"),
                TRError(1005, "net::ERR_NAME_NOT_RESOLVED"), TRError(6004, "[Error code 6004] Unable to decode TRError JSON")),
            sdk.errors
        )
    }

    @Test
    fun consoleErrorsAreReportedAtMostOncePerFiveSecondsAndOtherLevelsNever() {
        val sdk = SdkHarness().initializeFromPage()
        val chrome = shadowOf(sdk.webView).webChromeClient
        chrome.onConsoleMessage(ConsoleMessage("note", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        // The LOG message is ignored, and the second ERROR, coming right after the first, is
        // dropped.
        chrome.onConsoleMessage(ConsoleMessage("first", "page.js", 1, ConsoleMessage.MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("second", "page.js", 2, ConsoleMessage.MessageLevel.ERROR))
        assertEquals(listOf("JS Error: first"), sdk.errors.map { it.description })
    }

    @Test
    fun sendUserAttributesReachesThePageWithQuotesEscaped() {
        val sdk = SdkHarness().initializeFromPage()
        // Two escaping layers apply. JSON first turns each double quote into backslash-quote.
        // Then, for the single-quoted JavaScript literal, each backslash is doubled and each
        // single quote gets a backslash, giving the expected string below.
        MinoLin.sendUserAttributes(hashMapOf("name" to "O'Brien \"OB\""), true) { sdk.errors += it }
        assertEquals(
            """sendUserAttributes('{"name":"O\'Brien \\"OB\\""}', true)""",
            sdk.awaitScript { it.startsWith("sendUserAttributes") }
        )
        assertTrue(sdk.errors.isEmpty())
    }

    @Test
    fun initOptionsWithAttributesAskForManualInitializationAndSendThemWhenAsked() {
        // Attributes given at initialize make the URL end with manual_init=1. They are sent only
        // once the page calls manualInitialization, with the clear flag false.
        val sdk = SdkHarness(initOptions = TapInitOptions(hashMapOf("age" to "30\"")))
        assertTrue(sdk.url, sdk.url.endsWith("manual_init=1"))
        sdk.page.orcaCanRespond(true)
        sdk.page.manualInitialization()
        assertEquals("""sendUserAttributes('{"age":"30\\""}', false)""", sdk.awaitScript { it.startsWith("sendUserAttributes") })
    }

    @Test
    fun sendUserAttributesBeforeInitializeReportsNotInitialized() {
        // A thread-safe list, since the error may arrive on another thread while await polls.
        val errors = java.util.concurrent.CopyOnWriteArrayList<TRError>()
        MinoLin.setUserIdentifier("user-1")
        MinoLin.sendUserAttributes(hashMapOf("age" to 30)) { errors += it }
        assertEquals(6000, SdkHarness.await("an error") { errors.firstOrNull() }.code)
    }

    @Test
    fun setUserIdentifierReachesThePageAndLetsAttributesBeSent() {
        val sdk = SdkHarness(userIdentifier = "").initializeFromPage()
        MinoLin.sendUserAttributes(hashMapOf("age" to 30)) { sdk.errors += it }
        // With an empty user identifier, the attributes are refused with code 1001.
        assertEquals(1001, sdk.errors.single().code)

        MinoLin.setUserIdentifier("user\\2")
        // The backslash is doubled inside the single-quoted JavaScript literal.
        assertEquals("""setUserIdentifier('user\\2')""", sdk.awaitScript { it.startsWith("setUserIdentifier") })
        MinoLin.sendUserAttributes(hashMapOf("age" to 30)) { sdk.errors += it }
        sdk.awaitScript { it.startsWith("sendUserAttributes") }
        // Once an identifier is set, sending succeeds and the error count stays at one.
        assertEquals(1, sdk.errors.size)
    }

    @Test
    fun quitAndCleanupDropsEverythingAndInitializeStartsAgain() {
        val sdk = SdkHarness().initializeFromPage(placements)
        SdkHarness.setOnline(true)
        val content = Content()
        MinoLin.showContentForPlacement("wall", content, errorCallback = {})

        // After cleanup the WebView is destroyed, and the old bridge no longer reaches the content
        // callback given before.
        MinoLin.quitAndCleanup()
        assertTrue(shadowOf(sdk.webView).wasDestroyCalled())
        assertNull(MinoLin.orchestrator)
        assertNull(MinoLin.errorCallback)
        assertEquals(SdkState.not_started_yet, MinoLin.sdkState())
        sdk.page.contentShown("wall")
        assertTrue(content.events.isEmpty())

        val again = SdkHarness().initializeFromPage()
        // Initializing again builds a new WebView and reports ready once.
        assertNotSame(sdk.webView, again.webView)
        assertEquals(1, again.ready)
        assertEquals(SdkState.initialized, MinoLin.sdkState())
    }

    @Test
    fun appLifecycleReachesThePage() {
        val sdk = SdkHarness().initializeFromPage()
        // The process lifecycle is driven by hand through its registry.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Each later await skips the previous script, so it waits for the new one.
        assertEquals("appDidBecomeActive()", sdk.awaitScript { true })
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        assertEquals("appDidEnterBackground()", sdk.awaitScript { it != "appDidBecomeActive()" })
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertEquals("outOfMemoryWarning()", sdk.awaitScript { it != "appDidEnterBackground()" })
        // Creating any activity leads the SDK to send storeSecret to the page again.
        Robolectric.buildActivity(Activity::class.java).create()
        assertEquals("storeSecret('SDK_SECRET_PLACEHOLDER')", sdk.awaitScript { it != "outOfMemoryWarning()" })
    }
}
