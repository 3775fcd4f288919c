/*
 * Drives playback of one Video whose episodes come from a list of alternative sources, each source
 * being a list of episode URLs. `initialize` must run first: it prepares settings, the cache data
 * source factory and the player from the base class, attaches a listener, and then loads the
 * current episode. Player events feed the ready and size flows, move to the next episode when one
 * ends, switch to the next source on an error, and start preloading the following episode when
 * playback starts. Each episode load also writes a watch-history record and restarts a five-second
 * progress loop, and `onCleared` cancels the background jobs.
 */
package com.mirolin.shortdrama.viewmodels

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSpec
import com.mirolin.shortdrama.cache.VideoCacheProvider
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.repository.WatchHistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 视频播放器 ViewModel
 * 具备：视频源管理、分集切换、播放控制、时间更新
 */
class VideoPlayerViewModel(
    private val video: Video,
    application: Application,
    private val watchHistoryRepository: WatchHistoryRepository = WatchHistoryRepository.getInstance(application)
) : BaseVideoPlayerViewModel() {
    
    // 当前选中的分集索引
    private val _currentEpisodeIndex = MutableStateFlow(0)
    /**
     * Holds a zero-based index into the current source; watch history shows it plus one, so index
     * 2 is saved as episode 3.
     */
    val currentEpisodeIndex: StateFlow<Int> = _currentEpisodeIndex.asStateFlow()
    
    // 当前视频源索引
    private var currentSourceIndex = 0
    
    // 视频源列表
    private var videoSources: List<List<String>> = video.getVideoSources()
    
    // 加载进度
    private val _loadingProgress = MutableStateFlow(0.0)
    val loadingProgress: StateFlow<Double> = _loadingProgress.asStateFlow()
    
    // 播放就绪状态
    private val _isReady = MutableStateFlow(false)
    /**
     * Goes true on STATE_READY or when playback starts, and false on STATE_IDLE and at the start
     * of `initialize`.
     */
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()
    
    // 是否已加载视频尺寸
    private val _hasVideoSize = MutableStateFlow(false)
    /**
     * Set only once a video size with both width and height positive arrives; STATE_IDLE clears
     * it, so a reload waits for a fresh size.
     */
    val hasVideoSize: StateFlow<Boolean> = _hasVideoSize.asStateFlow()
    
    // 预加载任务
    private var preloadJob: Job? = null
    
    // 观看记录追踪
    private var progressTrackingJob: Job? = null
    fun getCurrentVideo(): Video = video
    
    /**
     * Counts only the current source's list; indexing it relies on `currentSourceIndex` staying in
     * range, which `tryNextSource` guarantees.
     */
    val hasMultipleEpisodes: Boolean
        get() = videoSources.isNotEmpty() && videoSources[currentSourceIndex].size > 1
    
    /**
     * Follows the active source: with sources [[a,b,c],[d]] this gives 3 on source 0 and 1 after
     * switching to source 1.
     */
    fun getEpisodeCount(): Int {
        return if (videoSources.isNotEmpty()) {
            videoSources[currentSourceIndex].size
        } else {
            0
        }
    }
    
    /**
     * 设置播放状态监听：就绪、结束与视频尺寸
     */
    private fun setupReadyStateTracking() {
        // Until the base class has created the player, no listener is attached and none of the
        // flows below update.
        val player = _exoPlayer ?: return
        
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        _isReady.value = true
                        _isLoading.value = false
                        _error.value = null
                    }
                    Player.STATE_BUFFERING -> {
                        // Buffering state
                    }
                    // Asks to advance, but `playNextEpisode` reads the auto-play setting
                    // asynchronously and may pause instead.
                    Player.STATE_ENDED -> {
                        // Auto-play next episode on ended
                        playNextEpisode()
                    }
                    Player.STATE_IDLE -> {
                        _isLoading.value = false
                        _isReady.value = false
                        _hasVideoSize.value = false
                    }
                }
            }
            
            // Fires on every start of playback, including resumes; `preloadNextEpisode` filters
            // out the repeats.
            override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                if (isPlayingNow) {
                    _isReady.value = true
                    preloadNextEpisode()
                }
            }
            
            // 视频尺寸可用时标记
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    _hasVideoSize.value = true
                    println("📐 Video size loaded: ${videoSize.width}x${videoSize.height}")
                }
            }
            
            // 播放出错时切换到下一个源
            override fun onPlayerError(error: PlaybackException) {
                // Any playback error switches source and restarts from episode index 0; on the
                // last source the call changes nothing.
                tryNextSource()
            }
        })
    }
    
    /**
     * Seek to a specific timestamp (将视频跳转到指定时间戳)
     */
    fun seekTo(timestamp: Double) {
        val player = _exoPlayer ?: return
        // Seeks are ignored while the duration is not yet known, since the unknown-duration value
        // is not positive.
        if (player.duration > 0) {
            // The timestamp is taken in seconds: 12.5 becomes 12500 ms, and the fraction below one
            // millisecond is truncated.
            val seekPosition = (timestamp * 1000).toLong() // 转换为毫秒
            player.seekTo(seekPosition)
        }
    }
    
    /**
     * 初始化播放器、缓存与状态监听，并加载当前分集
     */
    fun initialize(context: Context) {
        // 重置状态
        _isReady.value = false
        // State is reset before anything is built so the UI shows loading for the first episode.
        _isLoading.value = true
        _error.value = null
        
        // 初始化设置
        initializeSettings(context)
        // Order matters: the cache factory must exist before any preload, and the player must
        // exist before `setupReadyStateTracking` can attach to it.
        initializeCache(context)
        initializePlayer(context)
        
        // Set up ready listener
        setupReadyStateTracking()
        
        // Loading comes after the listener is attached so that state changes from the first load
        // are observed.
        loadCurrentEpisode()
    }
    
    /**
     * 初始化缓存数据源工厂
     */
    private fun initializeCache(context: Context) {
        // The factory is created once and reused if `initialize` runs again.
        if (cacheDataSourceFactory == null) {
            cacheDataSourceFactory = VideoCacheProvider.dataSourceFactory(context)
        }
    }
    
    /**
     * 加载当前分集
     */
    private fun loadCurrentEpisode() {
        // Rejects an empty list, a bad source index, or an episode index past the source's end,
        // for example index 3 in a source of three URLs.
        if (videoSources.isEmpty() || currentSourceIndex >= videoSources.size || 
            _currentEpisodeIndex.value >= videoSources[currentSourceIndex].size) {
            _error.value = "无效的视频源"
            return
        }
        
        val episodeUrl = videoSources[currentSourceIndex][_currentEpisodeIndex.value]
        println("🎬 Loading video URL: $episodeUrl")
        
        // Each load also restarts speed monitoring and history tracking, so a reload writes a
        // fresh history entry.
        loadVideo(episodeUrl)
        startNetworkSpeedMonitoring()
        
        // 追踪观看记录开始
        trackWatchHistoryStart()
    }
    
    /**
     * 切换到指定分集并开始播放
     */
    fun selectEpisode(index: Int) {
        // Out-of-range indices such as -1 or exactly the episode count are dropped silently.
        if (index < 0 || index >= getEpisodeCount()) return
        
        _currentEpisodeIndex.value = index
        loadCurrentEpisode()
        play()
    }
    
    /**
     * 播放下一集；未开启自动连播或没有下一集时暂停
     */
    fun playNextEpisode() {
        viewModelScope.launch {
            // Takes only the first value of the setting; a missing settings store or a null value
            // counts as enabled.
            val autoPlay = settingsDataStore?.autoPlayNext?.first() ?: true
            if (autoPlay && hasNextEpisode()) {
                selectEpisode(_currentEpisodeIndex.value + 1)
            } else {
                pause()
            }
        }
    }
    
    /**
     * 尝试下一个源
     */
    private fun tryNextSource() {
        // The source index only moves forward and never wraps, so sources that have failed are not
        // tried again.
        if (currentSourceIndex + 1 < videoSources.size) {
            currentSourceIndex += 1
            // A failure at episode 5 on one source resumes at the first episode of the next.
            _currentEpisodeIndex.value = 0
            loadCurrentEpisode()
        }
    }
    
    /**
     * 检查是否有下一集
     */
    fun hasNextEpisode(): Boolean {
        // With index 2 and three episodes this gives false, because 3 is not below 3.
        return _currentEpisodeIndex.value + 1 < getEpisodeCount()
    }
    
    /**
     * 检查是否有上一集
     */
    fun hasPreviousEpisode(): Boolean {
        return _currentEpisodeIndex.value > 0
    }
    
    /**
     * 前往下一集
     */
    fun goToNextEpisode() {
        if (hasNextEpisode()) {
            selectEpisode(_currentEpisodeIndex.value + 1)
        }
    }
    
    /**
     * 前往上一集
     */
    fun goToPreviousEpisode() {
        if (hasPreviousEpisode()) {
            selectEpisode(_currentEpisodeIndex.value - 1)
        }
    }
    
    /**
     * 重新加载当前视频
     */
    override fun reload() {
        // Reuses the current source and episode; it does not reset the source after a fallback.
        loadCurrentEpisode()
    }
    
    /**
     * 追踪观看记录开始
     */
    private fun trackWatchHistoryStart() {
        viewModelScope.launch {
            // The record id joins the video id and the zero-based index, so video "abc" at index 2
            // gives "abc_2". The total duration comes from the Video model, and a watched duration
            // of 0 is passed.
            watchHistoryRepository.addOrUpdateWatchHistory(
                id = "${video.id}_${_currentEpisodeIndex.value}",
                title = video.title,
                episode = _currentEpisodeIndex.value + 1,
                watchedDuration = 0L,  // Will be updated during playback
                totalDuration = video.duration.toLong(),
                totalEpisodes = getEpisodeCount(),
                coverUrl = video.avatar,
                videoUrl = getCurrentVideoUrl()
            )
            
            // Start progress tracking
            startProgressTracking()
        }
    }
    
    /**
     * 开始跟踪播放进度，每 5 秒更新一次
     */
    private fun startProgressTracking() {
        // Cancelling the earlier loop first keeps a single progress loop running per loaded
        // episode.
        progressTrackingJob?.cancel()
        progressTrackingJob = viewModelScope.launch {
            while (isActive) {
                // Paused ticks write nothing and only wait for the next five-second interval.
                if (isPlaying.value) {
                    updateWatchProgress()
                }
                delay(5000)
            }
        }
    }
    
    /**
     * 停止进度追踪
     */
    private fun stopProgressTracking() {
        progressTrackingJob?.cancel()
        progressTrackingJob = null
    }
    
    /**
     * 更新观看进度
     */
    private fun updateWatchProgress() {
        viewModelScope.launch {
            // The base-class time values are truncated to whole units before saving.
            val currentTime = currentTime.value.toLong()
            val totalDuration = duration.value.toLong()
            
            // Skips the write before playback has advanced or while the duration is unknown.
            if (totalDuration > 0 && currentTime > 0) {
                // Uses the same id format as `trackWatchHistoryStart`, so the update targets that
                // record.
                val videoId = "${video.id}_${_currentEpisodeIndex.value}"
                watchHistoryRepository.updateWatchProgress(
                    id = videoId,
                    watchedDuration = currentTime,
                    totalDuration = totalDuration
                )
            }
        }
    }
    
    /**
     * 获取当前视频 URL
     */
    private fun getCurrentVideoUrl(): String? {
        // Applies the same bounds as `loadCurrentEpisode` but returns null instead of setting an
        // error.
        return if (videoSources.isNotEmpty() && currentSourceIndex < videoSources.size && 
            _currentEpisodeIndex.value < videoSources[currentSourceIndex].size) {
            videoSources[currentSourceIndex][_currentEpisodeIndex.value]
        } else null
    }
    
    /**
     * 预加载下一集（安全 URL 访问）
     * 后台预加载下一集的前 2MB
     */
    private fun preloadNextEpisode() {
        // The two guards stop here on single-episode titles and on the last episode.
        if (!hasMultipleEpisodes) return
        
        val nextIndex = _currentEpisodeIndex.value + 1
        if (nextIndex >= getEpisodeCount()) return
        
        // Skip if a preload is already running
        if (preloadJob?.isActive == true) return
        
        // 安全访问下一集 URL
        val nextVideoUrl = try {
            videoSources[currentSourceIndex][nextIndex]
        } catch (e: Exception) {
            println("⚠️ Failed to get next episode URL: ${e.message}")
            return
        }
        
        val dataSourceFactory = cacheDataSourceFactory
        // The factory is null if `initialize` has not run.
        if (dataSourceFactory == null) {
            println("⚠️ Cache not initialized, skipping preload")
            return
        }
        
        // 取消之前的 job
        preloadJob?.cancel()
        // Runs on the IO dispatcher because `open` and `read` block.
        preloadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val decodedUrl = decodeUnicodeURL(nextVideoUrl)
                println("📦 Starting preload for next episode (${nextIndex + 1})")
                
                // 预加载下一集（前 2MB）
                val dataSource = dataSourceFactory.createDataSource()
                // The requested length is 2 MiB, which is 2,097,152 bytes.
                val dataSpec = DataSpec.Builder()
                    .setUri(Uri.parse(decodedUrl))
                    .setLength(2L * 1024 * 1024)  // 预加载前 2MB
                    .build()
                
                try {
                    dataSource.open(dataSpec)
                
                    var bytesRead = 0L
                    // A full 64 KiB read each time reaches the 2 MiB cap in 32 reads.
                    val buffer = ByteArray(65536)
                    while (bytesRead < 2L * 1024 * 1024) {
                        // Cancellation is checked between reads, so a cancelled job stops after
                        // the current read.
                        if (!isActive) break
                        val read = dataSource.read(buffer, 0, buffer.size)
                        // A return of -1 marks the end of input, so shorter files stop early.
                        if (read == -1) break
                        bytesRead += read.toLong()
                    }
                    
                    // The buffer contents are discarded; the read is done only for its effect on
                    // the data source built by the cache factory.
                    dataSource.close()
                    // Reports whole KiB: 2,097,152 bytes prints as 2048.
                    println("✅ Preloaded ${bytesRead / 1024}KB for episode ${nextIndex + 1}")
                } catch (e: Exception) {
                    println("⚠️ Preload error: ${e.message}")
                    try {
                        dataSource.close()
                    } catch (e: Exception) {
                        // Ignore close errors
                    }
                }
            } catch (e: Exception) {
                // Also catches failures before the read starts, such as URL decoding or creating
                // the data source.
                println("⚠️ Preload failed for next episode: ${e.message}")
            }
        }
    }
    
    /**
     * 取消预加载任务
     */
    private fun cancelPreloading() {
        preloadJob?.cancel()
        preloadJob = null
    }
    
    /**
     * 清理资源
     */
    override fun onCleared() {
        super.onCleared()
        updateWatchProgress()  // 最终保存进度
        // Stops the progress, speed and preload jobs that this class started.
        stopProgressTracking()
        stopNetworkSpeedMonitoring()
        cancelPreloading()
    }
}
