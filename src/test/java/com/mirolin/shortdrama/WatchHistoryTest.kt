/*
 * Checks watch history from the user's side: playing works from Home, resuming from a History row,
 * deleting a work, clearing the list, and a restart. Some tests seed rows straight through
 * WatchHistoryRepository and others create them by playing. Assertions read both the History
 * screen and the stored rows. playUntil steps the clock by 200 per poll so that playback, and the
 * progress saved with it, moves forward.
 */
package com.mirolin.shortdrama

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mirolin.shortdrama.repository.WatchHistoryRepository
import com.mirolin.shortdrama.utils.SettingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WatchHistoryTest : AppTest() {
    private val history get() = WatchHistoryRepository.getInstance(ApplicationProvider.getApplicationContext<Application>())

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    private fun playUntil(condition: () -> Boolean) = waitFor(30_000) { advanceClock(200); condition() }
    private fun rows() = runBlocking { history.getWatchHistory().first() }

    private fun openHistory() {
        waitForText("历史")
        click("历史")
        waitForText("观看历史")
    }

    /** Opens [title] from Home and plays its first episode on the detail page. */
    private fun playFromHome(title: String) {
        waitForText(title)
        click(title)
        waitForDescription("播放")
        clickIcon("播放")
    }

    /**
     * Each seeded row is titled "Show" plus the part before the underscore, so "1_0" and "1_1"
     * both read "Show 1". The sleep gives each later row a later timestamp.
     */
    private fun seed(vararg ids: String) = runBlocking {
        ids.forEach {
            history.addOrUpdateWatchHistory(it, "Show " + it.substringBefore("_"), 1, 5, 20, 3)
            Thread.sleep(5)
        }
    }

    @Test
    fun twoWorksPlayedShowTwoRowsTheFirstAtItsLaterEpisode() {
        // Without auto-play the detail page's own player does not race the page change below.
        runBlocking { SettingsDataStore.getInstance(ApplicationProvider.getApplicationContext()).setAutoPlayNext(false) }
        launch()
        playFromHome("The CEO Falls for Me")
        // The first episode ends on the detail page and the player page goes on with the second.
        playUntil { hasDescription("关闭") && rows().singleOrNull()?.let { it.id == "1_1" && it.watchedDuration > 0 } == true }
        clickIcon("关闭")
        waitForDescription("返回")
        clickIcon("返回")
        playFromHome("Sweetheart Cafe")
        // Playing a second work adds a second row instead of replacing the first.
        playUntil { rows().size == 2 }
        clickIcon("返回")
        openHistory()
        waitForText("第2集 / 共3集")
        waitForText("第1集 / 共1集")
        // Exactly two rows show an episode line, one for each work.
        assertEquals(2, compose.onAllNodesWithText("集 / 共", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun tappingARowResumesThatEpisodeAtItsTime() {
        launch()
        playFromHome("Sweetheart Cafe")
        // The test waits for at least 6 saved seconds, so that a resumed start differs clearly
        // from 0.
        playUntil { rows().singleOrNull()?.watchedDuration?.let { it >= 6 } == true }
        clickIcon("返回")
        openHistory()
        // The saved time is read after leaving the page, so it holds the last progress written.
        val saved = rows().single().watchedDuration
        waitForText("第1集 / 共1集")
        click("第1集 / 共1集")
        // Played from 0 s the shown time would pass 00:02 long before the saved time.
        playUntil { shownSeconds() > 2 }
        assertTrue(shownSeconds() >= saved)
    }

    /** The seconds of the player's "mm:ss / 00:20" text. */
    private fun shownSeconds() = compose.onAllNodesWithText(" / 00:20", substring = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text?.substring(3, 5)?.toInt() ?: 0

    @Test
    fun deleteRemovesAllOfThatWorksRows() {
        seed("12_0", "1_0", "1_1")
        launch()
        openHistory()
        waitForText("Show 1")
        // "1_1" was seeded last, so Show 1 is the first row, and the first delete icon belongs to
        // it.
        compose.onAllNodesWithContentDescription("删除记录")[0].performClick()
        waitFor { !hasText("Show 1") }
        assertEquals(listOf("Show 12"), rows().map { it.title })
        // Both rows of work 1 are gone, which leaves only the row of work 12.
        assertEquals(1, runBlocking { history.getWatchHistoryCount() })
    }

    @Test
    fun clearEmptiesTheList() {
        seed("12_0", "1_0")
        launch()
        openHistory()
        waitForText("Show 1")
        clickIcon("清空历史")
        // The empty-list text shows once every row is cleared.
        waitForText("暂无观看记录")
    }

    @Test
    fun historyIsStillThereAfterTheActivityStartsAgain() {
        launch()
        playFromHome("Sweetheart Cafe")
        playUntil { rows().isNotEmpty() }
        // Closing the activity and launching again shows the row was read back from the database.
        scenario!!.close()
        launch()
        openHistory()
        waitForText("第1集 / 共1集")
    }
}
