/*
 * Calls VideoRepository directly against the stub server and compares the parsed results with the
 * shipped data. It covers every fetch method, a server error message, and the empty list after the
 * last video.
 */
package com.mirolin.shortdrama

import com.mirolin.shortdrama.services.VideoRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class VideoRepositoryTest : AppTest() {
    private val repository get() = VideoRepository.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun eachCallGetsTheServersAnswer() = runBlocking {
        // Category 2 holds the last-online list 5, 6, 7 and 8.
        val home = repository.fetchHomeVideos(categoryId = 2).getOrThrow()
        assertEquals(listOf(5, 6, 7, 8), home.lastOnlineUpdateList.map { it.id })
        assertEquals("Midnight Caller", repository.fetchVideoDetail(9).getOrThrow().video.titleEn)
        assertEquals(6, repository.fetchRecommendedVideos().getOrThrow().size)
        // The next videos after 10 are 11 to 14 in order.
        assertEquals(listOf(11, 12, 13, 14), repository.fetchNextVideos(10).getOrThrow().map { it.id })
        assertEquals(listOf(9), repository.searchVideos("caller").getOrThrow().onLineResultList.map { it.id })
        assertEquals(listOf(1, 2, 3, 4), repository.fetchCategories().getOrThrow().map { it.id })
    }

    @Test
    fun serverMessageBecomesTheFailure() = runBlocking {
        // The server's message for an unknown id becomes the failure's message.
        assertEquals("视频不存在", repository.fetchVideoDetail(999).exceptionOrNull()?.message)
    }

    @Test
    fun nextAfterTheLastVideoIsAnEmptySuccess() = runBlocking {
        // Video 14 is the last, so the call succeeds with an empty list instead of failing.
        assertEquals(emptyList<Int>(), repository.fetchNextVideos(14).getOrThrow().map { it.id })
    }
}
