/*
 * Exercises the settings screen through its UI. Each test changes the language, default speed,
 * auto-play or mute, or clears caches or resets. It then checks what the screen shows and what
 * SettingsDataStore holds, and how the choices reach Home, the Discover player and the API calls.
 * The helpers poll instead of asserting once, because stored writes and recomposition arrive after
 * the click. choose opens a row's dialog, switch waits for a toggle's state, and stored waits for
 * a flow's value.
 */
package com.mirolin.shortdrama

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.cache.VideoCacheProvider
import com.mirolin.shortdrama.utils.SettingsDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test

class SettingsScreenTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = SettingsDataStore.getInstance(app)

    private fun click(text: String) {
        // Waiting first keeps the click from failing while the screen is still composing.
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Clicks a row of the scrolling settings list. */
    private fun row(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openSettings() {
        launch()
        click("设置")
        // The "清除缓存" row marks that the settings list has loaded.
        waitForText("清除缓存")
    }

    /** Opens the dialog of [row] and picks [option]. */
    private fun choose(row: String, option: String) {
        // Inside choose, row(row) calls the row function with the label passed in as the
        // parameter.
        row(row)
        click(option)
    }

    private fun switch(text: String, on: Boolean) = waitFor {
        // runCatching turns a failed on/off assertion into false, so waitFor keeps polling until
        // the toggle shows the wanted state.
        runCatching { compose.onNodeWithText(text).run { if (on) assertIsOn() else assertIsOff() } }.isSuccess
    }

    /**
     * Each poll reads the flow's current first value and compares it with equals.
     */
    private fun <T> stored(flow: Flow<T>, value: T) = waitFor { runBlocking { flow.first() } == value }

    /**
     * Takes the first node with "清除缓存" and returns the first of its texts that looks like a size.
     * For example, "12.5MB" and "0B" match, but "3.25MB" does not, since only one decimal is
     * allowed. It returns null while no node or no size text exists.
     */
    private fun cacheFigure(): String? = compose.onAllNodesWithText("清除缓存")
        .fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)
        ?.map { it.text }?.firstOrNull { Regex("""\d+(\.\d)?(B|KB|MB|GB)""").matches(it) }

    @Test
    fun choosingEnglishSwitchesApiCallsAndTitles() {
        openSettings()
        // Simplified Chinese is picked first so that Home shows the Chinese title. The switch to
        // English is then visible in the title.
        choose("语言", "简体中文")
        click("首页")
        waitForText("霸道总裁爱上我")
        click("设置")
        choose("语言", "English")
        click("首页")
        waitForText("The CEO Falls for Me")
        // The log is cleared so the check below sees only the requests made while opening
        // Discover.
        StubServer.requests.clear()
        click("发现")
        waitForText("The General's Wife")
        // On failure, the message prints the whole request log.
        check(StubServer.requests.any { it.startsWith("GET /api/recommended?lang=en") }) { StubServer.requests }
    }

    @Test
    fun chosenSpeedAndMuteAreThePlayersStartingValues() {
        openSettings()
        choose("默认倍速", "1.5x")
        row("默认静音")
        // Mute is on by default, so one tap on the row turns it off.
        switch("默认静音", on = false)
        stored(store.defaultPlaybackSpeed, 1.5f)
        stored(store.defaultMute, false)
        click("发现")
        // Discover's inline player offers full screen, and opening it shows the player with the
        // chosen defaults.
        waitForDescription("全屏")
        compose.onNodeWithContentDescription("全屏").performClick()
        waitForText("1.5x")
        // The button offers "静音" only while the player is not muted.
        waitForDescription("静音")
    }

    @Test
    fun autoPlayOffIsShownAndStored() {
        openSettings()
        switch("自动播放下一集", on = true)
        row("自动播放下一集")
        switch("自动播放下一集", on = false)
        stored(store.autoPlayNext, false)
    }

    @Test
    fun clearingTheCacheEmptiesImageAndVideoCaches() {
        launch()
        // Loading Home fills the image disk cache. The test waits for it to be non-empty so that
        // clearing has something to remove.
        waitFor { (CacheManager.getInstance(app).imageLoader.diskCache?.size ?: 0) > 0 }
        click("发现")
        waitForDescription("全屏")
        compose.onNodeWithContentDescription("全屏").performClick()
        // The clock is advanced on each poll so the full-screen player downloads into the video
        // cache.
        waitFor { advanceClock(100); VideoCacheProvider.cacheSize(app) > 0 }
        compose.onNodeWithContentDescription("关闭").performClick()
        waitForDescription("返回")
        compose.onNodeWithContentDescription("返回").performClick()
        click("设置")
        waitFor { cacheFigure() != null }
        val before = cacheFigure()
        row("清除缓存")
        // Any change of the shown size after the tap counts as the cache having been cleared and
        // measured again.
        waitFor { cacheFigure().let { it != null && it != before } }
        check(CacheManager.getInstance(app).imageLoader.diskCache?.size == 0L)
        check(VideoCacheProvider.cacheSize(app) == 0L)
    }

    @Test
    fun resetBringsBackTheDefaults() {
        openSettings()
        choose("语言", "简体中文")
        choose("默认倍速", "0.5x")
        row("自动播放下一集")
        row("默认静音")
        switch("默认静音", on = false)
        // After the reset, the speed, language, auto-play and mute are all checked against their
        // defaults.
        row("恢复默认设置")
        waitForText("2.0x")
        waitForText("English")
        switch("自动播放下一集", on = true)
        switch("默认静音", on = true)
        // The stored language is checked as well as the label shown on screen.
        stored(store.selectedLanguage, "")
    }

    @Test
    fun settingsSurviveARestart() {
        openSettings()
        choose("语言", "繁體中文")
        choose("默认倍速", "0.75x")
        row("自动播放下一集")
        row("默认静音")
        // The last write is awaited before closing, so the restart cannot race it.
        stored(store.defaultMute, false)
        // Closing the activity means the relaunch must read every choice back from storage.
        scenario!!.close()
        openSettings()
        waitForText("繁體中文")
        waitForText("0.75x")
        switch("自动播放下一集", on = false)
        switch("默认静音", on = false)
    }
}
