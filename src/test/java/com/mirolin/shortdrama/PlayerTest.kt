/*
 * Drives the player screen end to end against the stub server. Each test goes through resume,
 * which seeds one watch-history row, opens it from the History tab, and waits until the Media3
 * player reports playing. The test then steps the clock and checks the current item, position,
 * speed, volume and play state, the server's request log, the video cache or the stored history.
 * Settings are written before resume, so the player reads them when it starts.
 */
package com.mirolin.shortdrama

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.cache.VideoCacheProvider
import com.mirolin.shortdrama.repository.WatchHistoryRepository
import com.mirolin.shortdrama.utils.SettingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val history get() = WatchHistoryRepository.getInstance(app)
    private val settings get() = SettingsDataStore.getInstance(app)

    /** Opens the player as a user resumes: the History row of video [id] at [episode] and [at] s. */
    private fun resume(id: Int, episode: Int = 2, at: Long = 10, episodes: Int = 3) {
        // The row id joins the video id and the zero-based episode index, so episode 2 of video 1
        // is stored as "1_1". The episode argument itself stays one-based, and the watched time is
        // in seconds.
        runBlocking { history.addOrUpdateWatchHistory("${id}_${episode - 1}", "Show $id", episode, at, 20, episodes) }
        launch()
        // The tab may not be composed yet on the first frame, so the test waits for it before
        // clicking.
        waitForText("历史")
        compose.onNodeWithText("历史").performClick()
        waitForText("Show $id")
        compose.onNodeWithText("Show $id").performClick()
        playUntil { player()?.isPlaying == true }
    }

    /**
     * Path of the current item's URI, for example "/media/v1/e2.mp4" for episode 2 of video 1. It
     * is null while there is no player or no item.
     */
    private val media get() = player()?.currentMediaItem?.localConfiguration?.uri?.path
    /**
     * Each poll advances the clock by 200 before it checks, so media time moves forward while the
     * test waits.
     */
    private fun playUntil(condition: () -> Boolean) = waitFor(30_000) { advanceClock(200); condition() }
    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    @Test
    fun opensTheSecondEpisodeFromTenSeconds() {
        resume(1)
        // Played from 0 s it would pass 3 s long before 10 s.
        playUntil { player()!!.currentPosition > 3_000 }
        // Playback resumed at 10 s, so once it is past 3 s the position must already be at 10 000
        // ms or more.
        assertTrue(player()!!.currentPosition >= 10_000)
        assertEquals("/media/v1/e2.mp4", media)
        // The request log shows that the episode was fetched from the stub server.
        assertTrue(StubServer.requests.any { it.startsWith("GET /media/v1/e2.mp4") })
    }

    @Test
    fun previousNextAndEpisodeChoiceSwitchEpisodes() {
        resume(1)
        click("上一集")
        waitFor { media == "/media/v1/e1.mp4" }
        // Episode 1 is the first of three, so going back further is disabled.
        compose.onNodeWithContentDescription("上一集").assertIsNotEnabled()
        click("下一集")
        waitFor { media == "/media/v1/e2.mp4" }
        // Picking an episode directly jumps from 2 to 3. Episode 3 is the last, so "下一集" must then
        // be disabled.
        compose.onNodeWithText("第3集").performClick()
        waitFor { media == "/media/v1/e3.mp4" }
        compose.onNodeWithContentDescription("下一集").assertIsNotEnabled()
    }

    @Test
    fun settingsDefaultsAreThePlayersStartingValues() {
        runBlocking { settings.setDefaultPlaybackSpeed(1.5f); settings.setDefaultMute(true) }
        resume(1)
        // A volume of 0 is how mute shows on the player.
        waitFor { player()!!.playbackParameters.speed == 1.5f && player()!!.volume == 0f }
        waitForText("1.5x")
        // The player starts muted, so the button offers to unmute.
        waitForDescription("取消静音")
    }

    @Test
    fun chosenSpeedAndMuteApplyToThePlayer() {
        resume(1)
        // With untouched settings the player starts at 2.0x and muted. Waiting for both labels
        // ensures the controls are composed before they are tapped.
        waitFor { hasText("2.0x") && hasDescription("取消静音") }
        // Tapping the speed label opens the choices, and the next click picks 0.5x from them.
        compose.onNodeWithText("2.0x").performClick()
        compose.onNodeWithText("0.5x").performClick()
        click("取消静音")
        waitFor { player()!!.playbackParameters.speed == 0.5f && player()!!.volume == 1f }
        click("静音")
        waitFor { player()!!.volume == 0f }
    }

    @Test
    fun autoPlayGoesOnToTheNextEpisodeAndPausesAfterTheLast() {
        resume(1)
        // No user action happens here, so reaching e3 proves that auto-play moved on from e2.
        playUntil { media == "/media/v1/e3.mp4" && player()!!.isPlaying }
        playUntil { player()!!.playbackState == Player.STATE_ENDED }
        // After the last of three episodes ends, nothing follows, so the player must stop wanting
        // to play.
        waitFor { !player()!!.playWhenReady }
        assertEquals("/media/v1/e3.mp4", media)
    }

    @Test
    fun withAutoPlayOffTheEndPauses() {
        runBlocking { settings.setAutoPlayNext(false) }
        resume(1)
        playUntil { player()!!.playbackState == Player.STATE_ENDED }
        waitFor { !player()!!.playWhenReady }
        // With auto-play off, the end of e2 leaves e2 as the current item.
        assertEquals("/media/v1/e2.mp4", media)
    }

    @Test
    fun aFailingSourceMovesToTheNextSource() {
        // Video 9 has a single episode, started from 0. Its first source fails on the stub server,
        // and the player ends up on the second one.
        resume(9, episode = 1, at = 0, episodes = 1)
        assertEquals("/media/v9/s2e1.mp4", media)
        assertTrue(StubServer.requests.any { it.startsWith("GET /media/missing/v9/e1.mp4") })
    }

    @Test
    fun watchHistoryHoldsTheEpisodeWithItsProgress() {
        resume(1)
        playUntil {
            // The history is read on every poll. single() fails the test if playback created a
            // second row instead of updating the first.
            val row = runBlocking { history.getWatchHistory().first() }.single()
            // Starting from 10 s, at least 14 s means progress was saved while the episode played.
            row.id == "1_1" && row.episode == 2 && row.watchedDuration >= 14
        }
    }

    @Test
    fun theNextEpisodesFirstBytesLandInTheVideoCache() {
        resume(1)
        val cache = VideoCacheProvider.dataSourceFactory(app).cache!!
        // While the second episode still plays, so only the preload can have read the third.
        waitFor { cache.keys.any { it.endsWith("/media/v1/e3.mp4") && cache.getCachedBytes(it, 0, 1024) > 0 } }
        // Having bytes is not enough on its own: CacheManager must also report the third episode's
        // cache key as cached.
        waitFor { CacheManager.getInstance(app).isVideoCached(cache.keys.first { it.endsWith("/media/v1/e3.mp4") }) }
        // Still on e2, so the bytes of e3 could only have come from the preload.
        assertEquals("/media/v1/e2.mp4", media)
    }

    @Test
    fun leavingTheScreenPausesThePlayer() {
        resume(1)
        // The instance is kept so that the check after leaving reads this same player.
        val player = player()!!
        click("关闭")
        // The player was opened from History, so closing it returns to the "观看历史" screen.
        waitForText("观看历史")
        assertFalse(player.playWhenReady)
    }
}
