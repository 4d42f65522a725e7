/*
 * Runs the whole example under Robolectric and compares its full log, in order, with the expected
 * story of both placements. It then checks which scripts the page received.
 */
package com.minolin.example

import com.minolin.orchestrator.OrchestratorPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The OrchestratorPage shadow holds both the placements ExampleRunner sets and the scripts read at
 * the end of this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OrchestratorPage::class])
class ExampleTest {

    @Test
    fun theExampleRunsEndToEndThroughTheStandIn() {
        val log = ExampleRunner.run()
        val (wall, dialog) = ExampleRunner.placements.map { it.surveyUrl }
        log.forEach { println("example: $it") }
        // Each reward line follows its dismissal. 25f prints as 25.0, and payout codes 3 and 9
        // from the placements are expected as FULL_PAYOUT and QUICK_QUESTIONS_PAYOUT.
        assertEquals(
            listOf(
                "React Native modules: [CytaTroSurveys]",
                "ready",
                "content shown: survey-wall",
                "screen opened: TRWebViewActivity showing $wall",
                "user pressed back",
                "content dismissed: survey-wall",
                "reward: 25.0 coins (FULL_PAYOUT) for survey-wall",
                "content shown: quick-dialog",
                "screen opened: TRDialogActivity showing $dialog",
                "user pressed back",
                "content dismissed: quick-dialog",
                "reward: 5.0 coins (QUICK_QUESTIONS_PAYOUT) for quick-dialog",
            ),
            log
        )
        val scripts = OrchestratorPage.current!!.scripts
        // containsAll ignores order and extra scripts; the script list itself is the failure
        // message.
        assertTrue(scripts.toString(), scripts.containsAll(listOf("showContentForPlacement('survey-wall', '')", "closeSurveyWall()", "closeDialog()")))
        assertTrue(scripts.toString(), scripts.none { it.startsWith("captureSdkEvent") })
    }
}
