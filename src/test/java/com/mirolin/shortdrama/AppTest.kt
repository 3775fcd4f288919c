/*
 * Gives each Robolectric test a fresh start: before it, process-wide singletons are cleared by
 * reflection and the stub server is started with the subclass's options and an empty request log;
 * after it, any launched activity is closed. Tests call launch to open MainActivity, then poll
 * with waitFor or its text and description shortcuts, and move the player's clock with
 * advanceClock.
 */
package com.mirolin.shortdrama

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.media3.common.Player
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.cache.VideoCacheManager
import com.mirolin.shortdrama.cache.VideoCacheProvider
import com.mirolin.shortdrama.database.WatchHistoryDatabase
import com.mirolin.shortdrama.services.UpdateService
import com.mirolin.shortdrama.services.VideoRepository
import com.mirolin.shortdrama.utils.LanguageManager
import com.mirolin.shortdrama.utils.SettingsDataStore
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.time.Duration

/**
 * Base of the tests that drive the app from MainActivity against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule launches nothing; it attaches to whatever activity launch starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        // Runs before the server starts, so nothing from the previous test is reused when the app
        // comes up.
        resetSingletons()
        StubServer.start(*serverOptions())
        // Cleared after start so each test sees only its own requests.
        StubServer.requests.clear()
    }

    @After
    fun closeApp() {
        scenario?.close()
    }

    open fun serverOptions(): Array<String> = emptyArray()

    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Runs the main looper until [condition] holds. */
    protected fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The timeout is measured on the wall clock, not Robolectric's.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass drains the main looper and waits for Compose before checking, then sleeps
            // so background threads such as network calls can progress.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            // The failure message lists every request the server saw.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms; server saw ${StubServer.requests}" }
            Thread.sleep(50)
        }
    }

    protected fun hasText(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    protected fun hasDescription(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    protected fun waitForText(text: String, substring: Boolean = false) = waitFor { hasText(text, substring) }

    protected fun waitForDescription(description: String) = waitFor { hasDescription(description) }

    /** The player that the screen's PlayerView shows. */
    protected fun player(): Player? {
        var found: Player? = null
        fun search(view: View) {
            // Depth-first; if several PlayerViews exist the last one visited wins, and null is
            // returned when none is found.
            if (view is PlayerView) found = view.player else (view as? ViewGroup)?.children?.forEach(::search)
        }
        scenario!!.onActivity { search(it.window.decorView) }
        return found
    }

    /** Moves the clock that the player runs on, in steps, so its loopers keep up. */
    protected fun advanceClock(ms: Long, stepMs: Long = 100) {
        // Integer division sets the step count: 1,000 ms at 100 ms steps is 10 steps, while 250 ms
        // gives 2 and drops the remaining 50 ms.
        repeat((ms / stepMs).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    /**
     * Each test gets a new Application and data folder, so the process-wide singletons (which
     * hold the previous test's, as does the lifecycle library's AndroidViewModelFactory) start again.
     */
    private fun resetSingletons() {
        fun clear(owner: Class<*>, field: String) =
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // Nulls every static field of AndroidViewModelFactory's own type, which holds a factory
        // bound to the old Application.
        AndroidViewModelFactory::class.java.declaredFields
            .filter { Modifier.isStatic(it.modifiers) && it.type == AndroidViewModelFactory::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
        WatchHistoryDatabase.clearInstance()
        // The old cache is released before the field is cleared, freeing its folder for the next
        // SimpleCache.
        VideoCacheProvider::class.java.getDeclaredField("cache").apply { isAccessible = true }
            .let { (it.get(null) as SimpleCache?)?.release(); it.set(null, null) }
        clear(SettingsDataStore::class.java, "INSTANCE")
        clear(LanguageManager::class.java, "INSTANCE")
        clear(VideoRepository::class.java, "instance")
        clear(CacheManager::class.java, "instance")
        clear(VideoCacheManager::class.java, "instance")
        clear(UpdateService::class.java, "instance")
        // The top-level settingsDataStore delegate caches its value in an INSTANCE field; nulling
        // it drops the previous test's store.
        val delegate = Class.forName("com.mirolin.shortdrama.utils.SettingsDataStoreKt")
            .getDeclaredField("settingsDataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}
