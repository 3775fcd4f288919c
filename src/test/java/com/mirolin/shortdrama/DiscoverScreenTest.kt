/*
 * Drives the screen reached through the 发现 tab and checks the titles shown and the requests the
 * stub server records. The expected ids follow the recommended order in the class comment.
 */
package com.mirolin.shortdrama

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Test

/** Recommended with seed 7: 6, 3, 7, 11, 1, 2. */
class DiscoverScreenTest : AppTest() {
    private fun openDiscover() {
        launch()
        waitForText("发现")
        compose.onNodeWithText("发现").performClick()
    }

    @Test
    fun showsAndPlaysTheFirstRecommendedVideo() {
        openDiscover()
        waitForText("The General's Wife")
        // The clock is advanced inside the condition so the player keeps running while polling; v6
        // comes first in the order.
        waitFor { advanceClock(100); StubServer.requests.any { it.startsWith("GET /media/v6/e1.mp4") } }
    }

    @Test
    fun movesToTheNextVideoWhenOneEnds() {
        openDiscover()
        waitForText("The General's Wife")
        // The long timeout is needed because the first video must play to its end on the stepped
        // clock before the next one, v3, is shown.
        waitFor(60_000) { advanceClock(500); hasText("Twenty Again") }
        waitFor { advanceClock(100); StubServer.requests.any { it.startsWith("GET /media/v3/e1.mp4") } }
    }

    @Test
    fun pagingToTheEndLoadsTheNextVideos() {
        openDiscover()
        waitForText("The General's Wife")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(4)
        waitForText("The CEO Falls for Me")
        // Index 4 lies in the first batch of six, whose last id is 2, so the next page is asked
        // for after that id.
        waitFor { StubServer.requests.any { it.startsWith("GET /api/next?after_id=2&") } }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(7)
        waitForText("After the Secret Marriage")
    }

    @Test
    fun tapOpensThePlayerForThatVideo() {
        openDiscover()
        waitForText("The General's Wife")
        compose.onNodeWithText("The General's Wife").performClick()
        waitForDescription("下一集")
        waitForDescription("关闭")
        waitFor { StubServer.requests.any { it.startsWith("GET /api/videos/6") } }
    }

    @Test
    fun backButtonReturnsHome() {
        openDiscover()
        waitForText("The General's Wife")
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("首页")
        waitForText("Sweetheart Cafe")
    }

    @Test
    fun errorShowsAndRetryLoadsOnceTheServerIsBack() {
        // Stopped before launch so the first load fails and the retry button appears.
        StubServer.stop()
        openDiscover()
        waitForText("重试")
        StubServer.start()
        compose.onNodeWithText("重试").performClick()
        waitForText("The General's Wife")
    }
}
