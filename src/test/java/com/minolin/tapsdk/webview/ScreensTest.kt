/*
 * Drives the SDK's content screens under Robolectric. A test starts the SDK through SdkHarness and
 * has the page report placements and a security hash. It then shows a placement, and the page
 * answers with presentContent, so the SDK starts TRWebViewActivity or TRDialogActivity with the
 * configuration as intent extras. Tests build that Activity from the captured intent and check its
 * layout, orientation, window size, the scripts the SDK evaluates and the bridge calls it reacts
 * to.
 */
package com.minolin.tapsdk.webview

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.Toolbar
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.SdkHarness
import com.minolin.tapsdk.callback.TRSurveyInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A JSON fragment, not a whole object, spliced into the navigation_bar of wallConfiguration
     * and portrait; its abandon_modal backs the alert whose buttons the wall and dialog tests
     * press.
     */
    private val abandon = """"abandon_nav_item":{"title":"Leave?","abandon_modal":{"message":"Progress is lost",
        "action_title":"Leave","dismiss_title":"Stay"}}"""
    /**
     * The title "Surveys" and colour #336699 are what surveyWall later reads back from the
     * Toolbar.
     */
    private val wallConfiguration = """{"navigation_bar":{"background_color":"#336699","title":"Surveys",$abandon},
        "webview":{"frame":{"width":320,"height":400},"scrolling":1}}"""
    /**
     * The portrait frame becomes the dialog window's width 300, height 200, x 10 and y 20;
     * landscape carries only a size, and its width 500 is checked after rotation.
     */
    private val portrait = """{"navigation_bar":{"background_color":"#336699",$abandon},"webview":{"frame":{"x":10,"y":20,"width":300,"height":200}}}"""
    private val landscape = """{"webview":{"frame":{"width":500,"height":180}}}"""

    /**
     * Runs after every test; each test then builds a new SdkHarness, which calls
     * MinoLin.initialize again.
     */
    @After
    fun tearDown() = MinoLin.quitAndCleanup()

    private fun startOnline(): SdkHarness {
        // Only "wall" gets a security hash, so the sec_token "tok" and sec_timestamp "123" that
        // surveyWall finds in a loaded url come from here.
        val sdk = SdkHarness().initializeFromPage("""[{"tag":"wall"},{"tag":"dialog"}]""")
        sdk.page.securityHashes("""[{"placement_tag":"wall","sec_token":"tok","sec_timestamp":"123"}]""")
        // Marks the active network as having the internet capability before any placement is
        // shown.
        SdkHarness.setOnline(true)
        return sdk
    }

    /** Shows the placement as a host app does; the page answers with the configuration. */
    private fun present(sdk: SdkHarness, tag: String, configuration: String): Intent {
        MinoLin.showContentForPlacement(tag, errorCallback = { sdk.errors += it })
        sdk.page.presentContent(configuration)
        // nextStartedActivity removes the intent it returns, so a second call of present waits for
        // the next start instead of returning the first one again.
        return SdkHarness.await("an activity") { shadowOf(app).nextStartedActivity }
    }

    @Test
    fun showContentForPlacementOpensTheWallOrTheDialogWithThePagesConfiguration() {
        val sdk = startOnline()
        MinoLin.showContentForPlacement("wall", errorCallback = {})
        // With no custom parameters the second argument of the evaluated script is an empty quoted
        // string.
        assertEquals("showContentForPlacement('wall', '')", sdk.awaitScript { it.startsWith("show") })
        sdk.page.presentContent(wallConfiguration)
        val wall = SdkHarness.await("the wall") { shadowOf(app).nextStartedActivity }
        assertEquals(TRWebViewActivity::class.java.name, wall.component!!.className)
        assertEquals(wallConfiguration, wall.getStringExtra("configuration"))

        @Suppress("DEPRECATION")
        MinoLin.showContentForPlacement("dialog", app, null, hashMapOf("level" to "3\""), errorCallback = {})
        assertEquals("""showContentForPlacement('dialog', '{"level":"3\\""}')""", sdk.awaitScript { it.contains("dialog") })
        // A configuration split into portrait and landscape comes back on TRDialogActivity as two
        // separate extras instead of one configuration extra.
        sdk.page.presentContent("""{"portrait":$portrait,"landscape":$landscape}""")
        val dialog = SdkHarness.await("the dialog") { shadowOf(app).nextStartedActivity }
        assertEquals(TRDialogActivity::class.java.name, dialog.component!!.className)
        assertTrue(dialog.hasExtra("portraitConfiguration") && dialog.hasExtra("landscapeConfiguration"))
    }

    @Test
    fun aDialogConfigurationDoesNotInheritTheOrientationThePreviousOneHad() {
        val sdk = startOnline()
        present(sdk, "dialog", """{"portrait":$portrait,"landscape":$landscape}""")
        // The second configuration has only a portrait part, so a landscape extra here could only
        // be left over from the first.
        val second = present(sdk, "dialog", """{"portrait":$portrait}""")
        assertFalse(second.hasExtra("landscapeConfiguration"))
    }

    @Test
    fun contentOpensOnlyAfterThePageCanRespondOrAfterTwentySeconds() {
        val sdk = startOnline()
        // Overrides the true that initializeFromPage sent, so presentContent is held back.
        sdk.page.orcaCanRespond(false)
        sdk.page.presentContent(wallConfiguration)
        SdkHarness.idle()
        assertNull(shadowOf(app).nextStartedActivity)
        // Advancing the main looper by 20 seconds of clock time lets the held content open even
        // though the page never said it can respond.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(TRWebViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun surveyWall() {
        val sdk = startOnline()
        val controller = Robolectric.buildActivity(TRWebViewActivity::class.java, present(sdk, "wall", wallConfiguration)).setup()
        // The wall must come through a save and restart with its toolbar and orientation intact.
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume() // the user leaves the app and comes back
        val wall = controller.get()
        assertNull(wall.actionBar) // the wall draws its own Toolbar
        // The Toolbar is the first child of the first view under the content root.
        val toolbar = (wall.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as Toolbar
        assertEquals("Surveys", toolbar.title)
        assertEquals(Color.parseColor("#336699"), (toolbar.background as ColorDrawable).color)
        val buttons = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>()
        assertEquals(3, buttons.size) // the arrow, reload and (on a phone) rotate
        // On a phone the wall starts locked in portrait, and the last ImageButton toggles it to
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, wall.requestedOrientation)
        buttons.last().performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wall.requestedOrientation)

        // Back does not finish the wall here; it only asks the page to close by evaluating
        // closeSurveyWall().
        wall.onBackPressed()
        assertEquals("closeSurveyWall()", sdk.awaitScript { it == "closeSurveyWall()" })
        sdk.page.showAbandonButton()
        // The arrow is found as the button whose drawable is the toolbar's navigation icon; after
        // showAbandonButton it opens the abandon alert, and its positive button sends
        // abandonSurvey().
        buttons.single { it.drawable === toolbar.navigationIcon }.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("abandonSurvey()", sdk.awaitScript { it == "abandonSurvey()" })

        val surveyWebView = MinoLin.orchestrator!!.surveyWebView!!
        (shadowOf(surveyWebView).getJavascriptInterface("Android") as TRSurveyInterface)
            .navigateToOffer("""{"offer_url":"https://offers.example/o/1"}""")
        val offer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, offer.action)
        assertEquals(Uri.parse("https://offers.example/o/1"), offer.data)

        val client = shadowOf(surveyWebView).webViewClient
        // The client takes over a router/offers url (returns true) and loads it itself with id
        // kept and the wall's sec_token and sec_timestamp added as query parameters.
        assertTrue(client.shouldOverrideUrlLoading(surveyWebView, SdkHarness.request("https://s.example/router/offers?id=1")))
        val loaded = Uri.parse(shadowOf(surveyWebView).lastLoadedUrl)
        assertEquals(listOf("1", "tok", "123"), listOf("id", "sec_token", "sec_timestamp").map { loaded.getQueryParameter(it) })

        // closeWebView from the page finishes the wall; destroying the Activity then destroys the
        // survey WebView.
        sdk.page.closeWebView()
        assertTrue(wall.isFinishing)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(surveyWebView).wasDestroyCalled())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletWallOffersNoRotationAndIsNotLocked() {
        val sdk = startOnline()
        val wall = Robolectric.buildActivity(TRWebViewActivity::class.java, present(sdk, "wall", wallConfiguration)).setup().get()
        val toolbar = (wall.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as Toolbar
        // At sw600dp the toolbar has two ImageButtons, with no rotate button, and the orientation
        // stays unspecified.
        assertEquals(2, (0 until toolbar.childCount).count { toolbar.getChildAt(it) is ImageButton })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, wall.requestedOrientation)
    }

    @Test
    fun dialog() {
        val sdk = startOnline()
        val controller = Robolectric.buildActivity(TRDialogActivity::class.java, present(sdk, "dialog", """{"portrait":$portrait,"landscape":$landscape}""")).setup()
        // The dialog must still be showing after the Activity is paused, saved and restarted.
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Read anew on each call, because the window's attributes change after resizing and
        // rotation.
        val attributes = { dialog.window!!.attributes }
        assertEquals(listOf(300, 200, 10, 20), attributes().run { listOf(width, height, x, y) })

        // Only the height is sent: the window becomes 150 high and moves to the bottom start
        // corner.
        sdk.page.updateWebViewDimensions("""{"height":150}""")
        SdkHarness.idle()
        assertEquals(150, attributes().height)
        assertEquals(Gravity.BOTTOM or Gravity.START, attributes().gravity)

        // A landscape configuration change keeps the same dialog showing and applies the landscape
        // frame's width of 500.
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertTrue(dialog.isShowing)
        assertEquals(500, attributes().width)

        val legal = MinoLin.orchestrator!!.dialogWebView!!
        // The dialog WebView's client keeps this legal url in the app, opening it in
        // TRSimpleWebView with the url as intent data.
        assertTrue(shadowOf(legal).webViewClient.shouldOverrideUrlLoading(legal, SdkHarness.request("https://www.minolin.com/legal/privacy")))
        val simple = shadowOf(app).nextStartedActivity
        assertEquals(TRSimpleWebView::class.java.name, simple.component!!.className)
        assertEquals("https://www.minolin.com/legal/privacy", simple.dataString)

        sdk.page.showAbandonButton()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // With the abandon button shown, back opens the alert; the negative button leaves both
        // dialog and Activity in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(dialog.isShowing && !controller.get().isFinishing) // staying keeps the survey
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back again and the positive button sends abandonSurvey() to the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("abandonSurvey()", sdk.awaitScript { it == "abandonSurvey()" })
        // Once the close button is shown, back evaluates closeDialog() and the Activity finishes;
        // destroying it destroys the dialog WebView.
        sdk.page.showCloseButton()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals("closeDialog()", sdk.awaitScript { it == "closeDialog()" })
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(legal).wasDestroyCalled())
    }

    @Test
    fun dialogWithoutConfigurationOrFrameHeightReportsMissingAttribute() {
        val sdk = startOnline()
        // An intent with no configuration extras makes the Activity put error 3000 into sdk.errors
        // and finish.
        val bare = Robolectric.buildActivity(TRDialogActivity::class.java, Intent(app, TRDialogActivity::class.java)).setup().get()
        assertEquals(3000, sdk.errors.single().code)
        assertTrue(bare.isFinishing)

        // A portrait frame with a width but no height adds a second 3000, and no dialog is ever
        // shown.
        val noHeight = """{"portrait":{"webview":{"frame":{"width":300}}}}"""
        Robolectric.buildActivity(TRDialogActivity::class.java, present(sdk, "dialog", noHeight)).setup()
        assertEquals(listOf(3000, 3000), sdk.errors.map { it.code })
        assertNull(ShadowDialog.getLatestDialog()) // never shown
    }

    @Test
    fun simpleWebViewShowsItsUrl() {
        val intent = Intent(app, TRSimpleWebView::class.java).setData(Uri.parse("https://www.minolin.com/legal/terms"))
        val activity = Robolectric.buildActivity(TRSimpleWebView::class.java, intent).setup().get()
        // The loaded WebView is the first child of the content root, and it gets the intent's data
        // url.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://www.minolin.com/legal/terms", shadowOf(webView).lastLoadedUrl)
    }
}
