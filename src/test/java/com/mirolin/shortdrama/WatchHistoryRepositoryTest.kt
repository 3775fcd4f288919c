/*
 * Tests WatchHistoryRepository against the Room database alone, under Robolectric, without AppTest
 * or the stub server. Each test clears the database instance first and adds records with a short
 * sleep between them, so their timestamps order them. Each test then reads the first emission of
 * the history flow. The ids take the form work_episode, and history groups rows by the work part.
 */
package com.mirolin.shortdrama

import androidx.test.core.app.ApplicationProvider
import com.mirolin.shortdrama.database.WatchHistoryDatabase
import com.mirolin.shortdrama.repository.WatchHistoryRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WatchHistoryRepository's rules against the app's Room database. */
@RunWith(RobolectricTestRunner::class)
class WatchHistoryRepositoryTest {
    /**
     * JUnit makes a new test instance per test, so the lazy lookup runs after freshDatabase has
     * cleared the instance.
     */
    private val repository by lazy { WatchHistoryRepository.getInstance(ApplicationProvider.getApplicationContext()) }

    @Before
    fun freshDatabase() = WatchHistoryDatabase.clearInstance()

    private fun add(id: String, episode: Int, watched: Long = 0) = runBlocking {
        repository.addOrUpdateWatchHistory(id, "Show", episode, watched, 20, 3)
        Thread.sleep(5) // a later record gets a later timestamp
    }

    private fun rows() = runBlocking { repository.getWatchHistory().first() }

    @Test
    fun oneRowPerWorkAtItsLatestRecord() {
        add("5_0", 1)
        add("5_1", 2)
        add("55_0", 1)
        // "5_0" and "5_1" belong to work 5, so only the later "5_1" stays. "55_0" is its own work
        // despite starting with 5. The newest row comes first.
        assertEquals(listOf("55_0" to 1, "5_1" to 2), rows().map { it.id to it.episode })
    }

    @Test
    fun anExistingRecordKeepsItsEpisodeAndTakesTheNewProgress() {
        add("5_1", 2)
        add("5_1", 7, watched = 12)
        // Recording "5_1" again keeps episode 2 and takes the new watched time of 12.
        assertEquals(listOf(2 to 12L), rows().map { it.episode to it.watchedDuration })
    }

    @Test
    fun deleteRemovesEveryRecordOfThatWorkOnly() {
        add("5_0", 1)
        add("5_1", 2)
        add("55_0", 1)
        add("7", 1)
        // Deleting "5_1" also removes "5_0" of the same work. "7" has no underscore and is deleted
        // as a work of its own.
        runBlocking { repository.deleteWatchHistory("5_1") }
        runBlocking { repository.deleteWatchHistory("7") }
        assertEquals(listOf("55_0"), rows().map { it.id })
        // The count confirms the rows were removed from storage, not only hidden from the list.
        assertEquals(1, runBlocking { repository.getWatchHistoryCount() })
    }
}
