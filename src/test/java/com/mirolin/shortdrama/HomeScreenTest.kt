package com.mirolin.shortdrama

import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class HomeScreenTest : AppTest() {
    private fun search(query: String, field: String = "搜索短剧") {
        compose.onNodeWithText(field).performTextReplacement(query)
        compose.onNodeWithContentDescription("搜索").performClick()
    }

    private fun loaded() =
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()

    @Test
    fun homeShowsTheServersVideos() {
        launch()
        waitForText("The CEO Falls for Me")
        waitForText("Sweetheart Cafe")
    }

    @Test
    fun categoryShowsOnlyItsVideos() {
        launch()
        waitForText("The CEO Falls for Me")
        compose.onNodeWithText("Costume").performClick()
        waitFor { hasText("Phoenix Over the Realm") && !hasText("The CEO Falls for Me") && !hasText("Sweetheart Cafe") }
    }

    @Test
    fun searchShowsTheMatches() {
        launch()
        waitForText("The CEO Falls for Me")
        search("caller")
        waitFor { hasText("Midnight Caller") && !hasText("The CEO Falls for Me") }
    }

    @Test
    fun searchWithNoMatchShowsNoneAndClearingBringsTheFeedBack() {
        launch()
        waitForText("The CEO Falls for Me")
        search("zzz")
        waitFor { StubServer.requests.any { "keyword=zzz" in it } && loaded() && !hasText("The CEO Falls for Me") }
        compose.onNodeWithContentDescription("取消").performClick()
        waitForText("The CEO Falls for Me")
    }

    @Test
    fun blankSearchReloadsTheFeed() {
        launch()
        waitForText("The CEO Falls for Me")
        search("caller")
        waitFor { hasText("Midnight Caller") && !hasText("The CEO Falls for Me") }
        search(" ", field = "caller")
        waitForText("The CEO Falls for Me")
    }

    @Test
    fun tapOpensThatVideosDetail() {
        launch()
        waitForText("Sweetheart Cafe")
        compose.onNodeWithText("Sweetheart Cafe").performClick()
        waitFor { hasText("Sweet days between a cafe owner and a regular.") && hasDescription("播放") }
    }
}
