/*
 * Plays the host app's side of the SDK as one chain of callbacks. onCreate initializes MinoLin,
 * the ready callback shows the first queued tag, and each content-dismissed callback shows the
 * next one. Placements therefore appear one after another and never overlap. Every callback only
 * appends a line to log, and ExampleTest checks that log line by line in order.
 */
package com.minolin.example

import android.app.Activity
import android.os.Bundle
import com.cytatro.CytaTroSurveysPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.TRReward

/**
 * The host app's part: it initializes the SDK with its callbacks and, once ready, shows a survey
 * wall placement, then a dialog placement once the wall is dismissed. It writes down what comes
 * back in `log`.
 */
class HostActivity : Activity() {
    /**
     * Public so ExampleRunner can read and append to the same list the callbacks fill.
     */
    val log = mutableListOf<String>()
    private val placementTags = ArrayDeque(listOf("survey-wall", "quick-dialog"))

    private val contentCallback = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) {
            log += "content shown: $placementTag"
        }

        override fun onMinoLinContentDismissed(placementTag: String) {
            log += "content dismissed: $placementTag"
            // Showing the next placement from here is what starts the dialog placement once the
            // wall closes.
            showNextPlacement()
        }
    }

    private val rewardCallback = object : TRRewardCallback {
        override fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) {
            rewards.forEach {
                log += "reward: ${it.rewardAmount} ${it.currencyName} (${it.payoutEventType}) for ${it.placementTag}"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val modules = CytaTroSurveysPackage().createNativeModules(ReactApplicationContext(this))
        log += "React Native modules: ${modules.map { it.name }}"

        // The placement chain waits for sdkReadyCallback, so nothing is shown from onCreate
        // itself.
        MinoLin.initialize(
            apiToken = "example-token",
            userIdentifier = "example-user",
            activity = this,
            rewardCallback = rewardCallback,
            errorCallback = { log += "error: ${it.code} ${it.description}" },
            sdkReadyCallback = {
                log += "ready"
                showNextPlacement()
            },
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when ExampleRunner destroys the host after both placements are dismissed.
        MinoLin.quitAndCleanup()
    }

    private fun showNextPlacement() {
        // Tags are taken in queue order; once both are used, the next dismissal returns here and
        // the chain stops.
        val tag = placementTags.removeFirstOrNull() ?: return
        MinoLin.showContentForPlacement(tag, contentCallback, errorCallback = { log += "error: ${it.code} ${it.description}" })
    }
}
