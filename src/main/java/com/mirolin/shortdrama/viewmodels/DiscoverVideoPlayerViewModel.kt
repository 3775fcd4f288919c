/*
 * Plays the first entry of a video's first source list in the player inherited from the base view
 * model, and reports when playback has finished. loadAndPlay checks the sources, sets up the
 * player and attaches a listener that sets didFinishPlaying when playback ends. It then loads the
 * decoded URL and starts playback at once. The episode properties are derived from the size of
 * that same first source list.
 */
package com.mirolin.shortdrama.viewmodels

import android.content.Context

import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi

import com.mirolin.shortdrama.models.Video

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@UnstableApi
class DiscoverVideoPlayerViewModel(
    private val video: Video
) : BaseVideoPlayerViewModel() {

    /**
     * Private to this class and only ever set to true, so once playback has ended the flag stays
     * true for this instance.
     */
    private val _didFinishPlaying = MutableStateFlow(false)
    val didFinishPlaying: StateFlow<Boolean> = _didFinishPlaying.asStateFlow()

    // Episodes are the entries of the first video source
    val hasMultipleEpisodes: Boolean
        get() = video.getVideoSources().isNotEmpty() && video.getVideoSources()[0].size > 1

    /**
     * Zero when there are no sources at all; for example, a first source list holding three URLs
     * gives 3.
     */
    val episodeCount: Int
        get() = if (video.getVideoSources().isNotEmpty()) video.getVideoSources()[0].size else 0

    fun loadAndPlay(context: Context) {
        // Validate video sources first
        if (video.getVideoSources().isEmpty() || video.getVideoSources()[0].isEmpty()) {
            // Returns before the player is initialized, so no player or listener is created for
            // invalid sources.
            _error.value = "无效的视频源"
            return
        }

        initializePlayer(context)

        // Add listener for playback state changes
        _exoPlayer?.addListener(object : Player.Listener {
            // Only the ended state is acted on; every other state change is ignored.
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    _didFinishPlaying.value = true
                }
            }
        })

        // Decode URL before playing
        val videoUrl = decodeUnicodeURL(video.getVideoSources()[0][0])
        println("🎬 Discover loading video URL: $videoUrl")
        // Only the first URL of the first source is loaded here; any other episodes are not
        // queued.
        loadVideo(videoUrl)

        // Start playing immediately
        _exoPlayer?.playWhenReady = true
    }

    /**
     * Only cleans up and does not load the video again, so playback resumes only after another
     * loadAndPlay call.
     */
    override fun reload() {
        cleanup()
    }

    override fun onCleared() {
        super.onCleared()
    }
}
