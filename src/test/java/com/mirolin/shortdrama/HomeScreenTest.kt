/*
 * Checks the home feed against the stub server: the listing, cover caching, the category filter,
 * search and opening a detail. It also checks TimeFormatter.formatTimeAgo on two date formats.
 * Most tests launch MainActivity, wait for a known title, act, then poll until the expected titles
 * appear or vanish.
 */
package com.mirolin.shortdrama

import android.app.Application
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.utils.TimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HomeScreenTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The field is found by its shown text, which is the placeholder until a search and the query
     * afterwards.
     */
    private fun search(query: String, field: String = "搜索短剧") {
        compose.onNodeWithText(field).performTextReplacement(query)
        compose.onNodeWithContentDescription("搜索").performClick()
    }

    /**
     * True once no indeterminate progress indicator remains.
     */
    private fun loaded() =
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()

    @Test
    fun homeShowsTheServersVideos() {
        launch()
        waitForText("The CEO Falls for Me")
        waitForText("Sweetheart Cafe")
        // The shown cover is found again in the image loader's disk cache.
        waitFor { CacheManager.getInstance(app).getImageCacheFile("${StubServer.baseUrl}/media/covers/1.png")?.exists() == true }
    }

    @Test
    fun timeAgoReadsUtcStampsAndDayFirstDates() {
        val zone = TimeZone.getDefault()
        // In GMT+8, a stamp ending in Z gives three hours only when read as UTC; read as local
        // time it would be eight hours off.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
        try {
            val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // 3 × 3,600,000 = 10,800,000 ms before now.
            val threeHoursAgo = utc.format(Date(System.currentTimeMillis() - 3 * 3_600_000L))
            assertEquals(app.resources.getQuantityString(R.plurals.video_hours_ago, 3, 3L), TimeFormatter.formatTimeAgo(app, threeHoursAgo))
            // Some 385 to 415 days ago, on the 20th, so the date can only be read day first.
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -400); set(Calendar.DAY_OF_MONTH, 20) }
            // The day, 20, exceeds 12, so month-first parsing cannot accept it, and about 400 days
            // back reads as one year.
            val dayFirst = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(day.time)
            assertEquals(app.resources.getQuantityString(R.plurals.video_years_ago, 1, 1L), TimeFormatter.formatTimeAgo(app, dayFirst))
        } finally {
            // Restored so the changed default zone does not leak into other tests.
            TimeZone.setDefault(zone)
        }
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
        // Waiting for the zzz request and for loading to end makes the missing title mean an empty
        // result, not a load still running.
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
        // After the first search the field shows caller, so it is found by that text and replaced
        // by a single space.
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
