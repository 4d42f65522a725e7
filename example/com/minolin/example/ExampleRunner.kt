package com.minolin.example

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.minolin.orchestrator.OrchestratorPage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs HostActivity under Robolectric, with the orchestrator stand-in (stubs/) playing the survey
 * page, and plays the device and the user: the system starts each screen the SDK asks for, and the
 * user closes it with the back key. Returns what happened, in order.
 */
object ExampleRunner {
    val placements = listOf(
        OrchestratorPage.Placement(
            "survey-wall",
            """{"navigation_bar":{"background_color":"#1565C0","title":"Surveys"},"webview":{"frame":{"width":360,"height":640},"scrolling":1}}""",
            "https://surveys.survey-sdk.example/wall?placement=survey-wall",
            OrchestratorPage.Reward("coins", 25f, 3),
        ),
        OrchestratorPage.Placement(
            "quick-dialog",
            """{"portrait":{"webview":{"frame":{"x":20,"y":100,"width":280,"height":200}}},"landscape":{"webview":{"frame":{"x":100,"y":20,"width":400,"height":200}}}}""",
            "https://surveys.survey-sdk.example/quick-questions?placement=quick-dialog",
            OrchestratorPage.Reward("coins", 5f, 9),
        ),
    )

    fun run(): List<String> {
        OrchestratorPage.placements = placements
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)

        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        val log = host.get().log
        // The orchestrator url is built off the main thread, so the run waits in short steps.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<Activity>
                val dialogBefore = ShadowDialog.getLatestDialog()
                val activity = Robolectric.buildActivity(screen, intent).setup().get()
                // A screen that shows a dialog shows its WebView and gets the back key in that dialog.
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it !== dialogBefore && it.isShowing }
                shadowOf(Looper.getMainLooper()).idle()
                log += "screen opened: ${screen.simpleName} showing ${webViewIn((dialog?.window ?: activity.window).decorView)?.url}"
                if (dialog != null) {
                    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                } else {
                    @Suppress("DEPRECATION")
                    activity.onBackPressed()
                }
                log += "user pressed back"
            }
            if (log.count { it.startsWith("content dismissed") } == placements.size) {
                host.pause().stop().destroy()
                return log
            }
            Thread.sleep(10)
        }
        throw IllegalStateException("the example did not finish: $log")
    }

    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }
}
