/*
 * Checks the update dialog that appears over Home at startup. By default the stub server reports
 * version 1.1.0 with code 2, while the app's check requests carry version_code=1. Some tests
 * restart StubServer with other options for the forced-update and up-to-date cases. Others count
 * the check requests in the server log or read the Robolectric log and started activities.
 */
package com.mirolin.shortdrama

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class UpdateCheckTest : AppTest() {
    /**
     * Every test starts with a newer version on the server unless it restarts StubServer itself.
     */
    override fun serverOptions() = arrayOf("--latest-version", "1.1.0", "--latest-version-code", "2")

    private fun launchAndWaitForDialog() {
        launch()
        waitForText("立即更新")
        // Waiting for a Home title as well shows the dialog sits over a loaded Home screen.
        waitForText("The CEO Falls for Me")
    }

    /**
     * Counts the update-check requests the app has sent so far.
     */
    private fun checksDone() = StubServer.requests.count { it.startsWith("GET /api/version/check?version_code=1") }

    @Test
    fun newerVersionShowsTheDialogOverHomeAndLaterHidesIt() {
        launchAndWaitForDialog()
        assert(hasText("最新版本：1.1.0") && hasText("当前版本：1.0.0"))
        compose.onNodeWithText("稍后提醒").performClick()
        waitFor { !hasText("立即更新") }
    }

    @Test
    fun skippedVersionIsNotOfferedAgainOnALaterStart() {
        launchAndWaitForDialog()
        compose.onNodeWithText("跳过此版本").performClick()
        waitFor { !hasText("立即更新") }
        scenario!!.close()
        // A day later the check runs again.
        RuntimeEnvironment.getApplication().getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
            .edit().remove("last_check_time").commit()
        // The check time was removed, so this launch runs the check again, and the count must
        // reach 2.
        launch()
        waitFor { checksDone() == 2 }
        waitForText("The CEO Falls for Me")
        // The check has run and Home has loaded, yet no dialog shows, because this version was
        // skipped.
        assertFalse(hasText("立即更新"))
    }

    @Test
    fun forcedUpdateOffersDownloadOnlyAndDownloadOpensTheUrl() {
        // A minimum version code of 2 makes the update forced for the app's code 1.
        StubServer.start("--latest-version", "1.1.0", "--latest-version-code", "2", "--min-version-code", "2")
        launchAndWaitForDialog()
        assert(hasText("此版本为强制更新") && !hasText("稍后提醒") && !hasText("跳过此版本") && !hasDescription("关闭"))
        // The back press must leave the forced dialog in place.
        Espresso.pressBackUnconditionally()
        waitForText("立即更新")
        compose.onNodeWithText("立即更新").performClick()
        compose.waitForIdle()
        val started = shadowOf(RuntimeEnvironment.getApplication())
        val intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The download link comes from the server's base URL, so it follows the current port.
        assertEquals("${StubServer.baseUrl}/download/app.apk", intent.dataString)
        // Only one activity was started by the click.
        assertEquals(null, started.nextStartedActivity)
    }

    @Test
    fun noNewerVersionShowsNoDialog() {
        // Without options, the server reports no newer version.
        StubServer.start()
        launch()
        waitFor { checksDone() == 1 }
        waitForText("The CEO Falls for Me")
        assertFalse(hasText("立即更新"))
    }

    @Test
    fun withTheServerDownHomeShowsTheErrorRetryLoadsAndTheFailedCheckIsLoggedOnce() {
        StubServer.stop()
        launch()
        waitForText("重试")
        // StubServer keeps its first port across restarts, so the app can reach the server again.
        StubServer.start()
        compose.onNodeWithText("重试").performClick()
        waitForText("The CEO Falls for Me")
        // Retrying reloads Home, but only one failed update check is logged.
        assertEquals(1, ShadowLog.getLogsForTag("UpdateChecker").count { it.msg.startsWith("Update check failed") })
    }
}
