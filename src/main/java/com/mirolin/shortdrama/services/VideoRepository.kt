/*
 * Wraps ApiService calls for home videos, details, recommendations, next videos, search and
 * categories, and turns each response into a Kotlin Result. Every fetch first reads the current
 * language once from LanguageManager and sends it with the request. A response whose data is null
 * becomes a failure carrying the server message or a fixed fallback; the next-videos fetch instead
 * returns an empty success. Any Exception thrown during the call becomes a failure, and callers
 * get one shared instance through getInstance.
 */
package com.mirolin.shortdrama.services

import android.content.Context
import com.mirolin.shortdrama.models.Category
import com.mirolin.shortdrama.models.SearchResponse
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.models.VideoDetailResponse
import com.mirolin.shortdrama.models.VideoListResponse
import com.mirolin.shortdrama.utils.LanguageManager
import kotlinx.coroutines.flow.first

/**
 * Video repository for fetching video data
 */
class VideoRepository(
    private val context: Context
) {
    /**
     * Taken from RetrofitClient rather than built here, so every repository instance sends
     * requests through that same service.
     */
    private val apiService: ApiService = RetrofitClient.apiService
    private val languageManager = LanguageManager.getInstance(context)

    /**
     * Fetch home page videos with optional category filter and pagination
     */
    suspend fun fetchHomeVideos(categoryId: Int? = null, page: Int = 1): Result<VideoListResponse> {
        return try {
            // first() takes the latest emitted language and stops collecting, so a language change
            // made later does not affect a request already under way.
            val language = languageManager.currentLanguage.first()
            val response = apiService.getHomeVideos(
                page = page,
                categoryId = categoryId,
                language = language
            )
            val body = response.data

            if (body != null) {
                Result.success(body)
            } else {
                // A blank or missing server message falls back to a fixed text, so the failure
                // always carries a non-null message.
                Result.failure(Exception(response.message ?: "Failed to fetch videos"))
            }
        } catch (e: Exception) {
            // Network and parsing errors are returned as a failure instead of being thrown, so
            // callers only need to inspect the Result.
            Result.failure(e)
        }
    }

    /**
     * Fetch video detail by ID
     */
    suspend fun fetchVideoDetail(id: Int): Result<VideoDetailResponse> {
        return try {
            val language = languageManager.currentLanguage.first()
            val response = apiService.getVideoDetail(id, language)
            val body = response.data

            if (body != null) {
                Result.success(body)
            } else {
                Result.failure(Exception(response.message ?: "Failed to fetch video detail"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch recommended videos
     */
    suspend fun fetchRecommendedVideos(): Result<List<Video>> {
        return try {
            val language = languageManager.currentLanguage.first()
            val response = apiService.getRecommendedVideos(language = language)
            val body = response.data

            if (body != null) {
                // Only lastOnlineUpdateList is returned; any other fields in the response body are
                // dropped.
                Result.success(body.lastOnlineUpdateList)
            } else {
                Result.failure(Exception(response.message ?: "Failed to fetch recommended videos"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch the videos following the given ID; a missing body yields an empty list
     */
    suspend fun fetchNextVideos(afterId: Int? = null): Result<List<Video>> {
        return try {
            val language = languageManager.currentLanguage.first()
            val response = apiService.getNextVideos(afterId, language)
            val body = response.data

            if (body != null) {
                Result.success(body)
            } else {
                // Unlike the other fetches, null data is reported as an empty list rather than an
                // error, so callers see this case as no further videos.
                Result.success(emptyList())
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Search videos by query keyword
     */
    suspend fun searchVideos(query: String): Result<SearchResponse> {
        return try {
            val language = languageManager.currentLanguage.first()
            val response = apiService.searchVideos(query, language)
            val body = response.data

            if (body != null) {
                Result.success(body)
            } else {
                Result.failure(Exception(response.message ?: "Search failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    /**
     *  Fetch categories list
     */
    suspend fun fetchCategories(): Result<List<Category>> {
        return try {
            val language = languageManager.currentLanguage.first()
            val response = apiService.getCategories(language)
            val body = response.data

            if (body != null) {
                // Returns the categories list from inside the body, not the body itself.
                Result.success(body.categories)
            } else {
                Result.failure(Exception(response.message ?: "Failed to fetch categories"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    companion object {
        /**
         * Volatile makes an instance written by one thread visible to others that read it on the
         * unlocked fast path.
         */
        @Volatile
        private var instance: VideoRepository? = null

        fun getInstance(context: Context): VideoRepository {
            // The unlocked check avoids locking once the instance exists; the second check inside
            // the lock ensures that when two threads both find null, only one constructs the
            // repository.
            return instance ?: synchronized(this) {
                // Use ApplicationContext to avoid memory leak if it's a singleton
                instance ?: VideoRepository(context.applicationContext).also { instance = it }
            }
        }
    }
}
