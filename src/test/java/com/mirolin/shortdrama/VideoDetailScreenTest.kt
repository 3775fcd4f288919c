/*
 * Walks the video detail page: opening it from Home, its language, the play button, the
 * recommended list, going back, and the error state. openCafe reaches the detail of "Sweetheart
 * Cafe" and waits for its description, so the page has loaded. The player tests step the clock
 * until the inline player plays or hands over to the player page. The error test serves a
 * temporary copy of the stub data and edits it while the app runs.
 */
package com.mirolin.shortdrama

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class VideoDetailScreenTest : AppTest() {
    private fun openCafe() {
        launch()
        waitForText("Sweetheart Cafe")
        compose.onNodeWithText("Sweetheart Cafe").performClick()
        waitForText("Sweet days between a cafe owner and a regular.")
    }

    @Test
    fun detailShowsTheVideoInTheChosenLanguage() {
        launch()
        waitForText("设置")
        compose.onNodeWithText("设置").performClick()
        waitForText("语言")
        compose.onNodeWithText("语言").performClick()
        waitForText("繁體中文")
        compose.onNodeWithText("繁體中文").performClick()
        compose.onNodeWithText("首页").performClick()
        waitForText("甜心咖啡館")
        compose.onNodeWithText("甜心咖啡館").performClick()
        // After the switch to Traditional Chinese, both the title and the description come in that
        // language.
        waitForText("咖啡館老闆與常客的甜蜜日常。")
    }

    @Test
    fun playStartsTheFirstEpisodeAndItsEndOpensThePlayer() {
        openCafe()
        compose.onNodeWithContentDescription("播放").performClick()
        // Play requests episode 1 of video 12 from the stub server.
        waitFor { StubServer.requests.any { "/media/v12/e1.mp4" in it } }
        // Each poll advances the clock by 500, with a limit of 60_000. Once the episode ends, the
        // player page opens with its close and next buttons.
        waitFor(60_000) { advanceClock(500); hasDescription("关闭") && hasDescription("下一集") }
    }

    @Test
    fun recommendedVideoOpensItsOwnDetailAndPausesTheInlinePlayer() {
        openCafe()
        compose.onNodeWithContentDescription("播放").performClick()
        waitFor(30_000) { advanceClock(200); player()?.isPlaying == true }
        // The inline player is kept so it can be checked after the page changes.
        val inline = player()!!
        // Scrolling to the list's second item brings the recommended videos into view.
        compose.onNode(hasScrollAction()).performScrollToIndex(1)
        waitForText("The General's Wife")
        // Scrolling the header away keeps it playing; only leaving the page pauses it.
        assertTrue(inline.playWhenReady)
        compose.onNodeWithText("The General's Wife").performClick()
        waitForText("A substitute bride and a stern general.")
        assertFalse(inline.playWhenReady)
    }

    @Test
    fun backReturnsHome() {
        openCafe()
        compose.onNodeWithContentDescription("返回").performClick()
        // The search hint and a Home title together identify the Home screen.
        waitFor { hasText("搜索短剧") && hasText("The CEO Falls for Me") }
    }

    @Test
    fun unknownVideoShowsTheErrorAndRetryLoadsItOnceTheServerHasIt() {
        val data = File.createTempFile("data", ".json").apply { deleteOnExit() }
        val shipped = File("stubs/data.json").readText()
        data.writeText(shipped)
        // The server is started on this copy, so edits to the file while the app runs change what
        // requests find.
        StubServer.start(data = data)
        launch()
        waitForText("Sweetheart Cafe")
        // After Home has listed the video, id 12 is renamed to 99, so the detail request for 12
        // fails.
        data.writeText(shipped.replace("\"id\": 12,", "\"id\": 99,"))
        compose.onNodeWithText("Sweetheart Cafe").performClick()
        waitFor { hasText("视频不存在") && hasText("重试") }
        // The shipped data is restored, so the retry finds video 12 again.
        data.writeText(shipped)
        compose.onNodeWithText("重试").performClick()
        waitForText("Sweet days between a cafe owner and a regular.")
    }
}
