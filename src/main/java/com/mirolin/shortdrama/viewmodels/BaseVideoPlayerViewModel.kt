/*
 * Holds at most one ExoPlayer and mirrors its state, with speed, mute, volume, position and
 * download speed, into StateFlows the UI collects. initializePlayer must run first: loadVideo and
 * the controls do nothing while no player exists. Speed and mute set earlier stay in the flows and
 * are pushed to the player when it is built. loadVideo hands the prepared player to
 * checkPreparedPlayback. cleanup, also run from onCleared, stops the loops and releases the
 * player, after which initializePlayer can build a new one.
 */
package com.mirolin.shortdrama.viewmodels

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.mirolin.shortdrama.utils.SettingsDataStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 播放器 ViewModel 基类
 * 具备：ExoPlayer 生命周期、设置（倍速/静音）、播放控制、时间与网速更新
 */
@androidx.annotation.OptIn(UnstableApi::class)
abstract class BaseVideoPlayerViewModel : ViewModel() {

    // 播放器；赋值时同步到 player 供 PlayerView 使用
    private val _player = MutableStateFlow<ExoPlayer?>(null)
    val player: StateFlow<ExoPlayer?> = _player.asStateFlow()
    /**
     * Every assignment is published to player, so the null set in cleanup also takes the player
     * away from any PlayerView collecting it.
     */
    internal var _exoPlayer: ExoPlayer? = null
        set(value) {
            field = value
            _player.value = value
        }

    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Null means no error; loadVideo and reload clear it, and a playback error sets a fixed
     * message.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Mute and speed are kept apart from the player, so they survive cleanup and
     * applySettingsToPlayer puts them on the next player.
     */
    internal val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    internal val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    // 静音前的音量，取消静音时恢复
    internal var volumeBeforeMute: Float = 1.0f

    private val _volume = MutableStateFlow(1.0f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    // 当前时间与总时长（秒）
    private val _currentTime = MutableStateFlow(0.0)
    val currentTime: StateFlow<Double> = _currentTime.asStateFlow()
    private val _duration = MutableStateFlow(0.0)
    val duration: StateFlow<Double> = _duration.asStateFlow()

    // 下载速度（字节/秒）
    private val _networkSpeed = MutableStateFlow(0L)
    val networkSpeed: StateFlow<Long> = _networkSpeed.asStateFlow()

    /**
     * Both are set from outside; initializeSettings fills in a null data store, and with a null
     * cache factory loadVideo lets the player build its own source.
     */
    var settingsDataStore: SettingsDataStore? = null
    var cacheDataSourceFactory: CacheDataSource.Factory? = null

    private var settingsJob: Job? = null
    private var timeUpdateJob: Job? = null
    private var networkSpeedJob: Job? = null

    /**
     * 读取默认倍速与静音设置，并持续观察其变化
     */
    fun initializeSettings(context: Context) {
        val dataStore = settingsDataStore ?: SettingsDataStore.getInstance(context).also { settingsDataStore = it }
        settingsJob?.cancel()
        // Each setting gets its own child coroutine; cancelling settingsJob cancels both.
        settingsJob = viewModelScope.launch {
            launch { loadUserPreferences(dataStore, this@BaseVideoPlayerViewModel) }
            launch { loadMuteSetting(dataStore, this@BaseVideoPlayerViewModel) }
        }
    }

    /**
     * 创建播放器（已存在时复用），并开始时间更新
     */
    fun initializePlayer(context: Context) {
        // A second call keeps the existing player and its time loop as they are.
        if (_exoPlayer != null) return
        val player = ExoPlayer.Builder(context.applicationContext).build()
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                _isPlaying.value = isPlayingNow
            }

            override fun onPlayerError(error: PlaybackException) {
                println("❌ Playback error: ${error.errorCodeName} ${error.message}")
                _isLoading.value = false
                _error.value = "视频播放失败"
            }
        })
        _exoPlayer = player
        // Must follow the assignment above, because applySettingsToPlayer reads _exoPlayer and
        // returns early while it is null.
        applySettingsToPlayer()
        println("🎬 Player initialized")

        // 播放器存在期间每 500ms 更新时间（毫秒转秒）
        timeUpdateJob?.cancel()
        timeUpdateJob = viewModelScope.launch {
            while (isActive) {
                // The loop ends by itself once cleanup sets the player to null; a position of
                // 12,345 ms is published as 12.345 s.
                val p = _exoPlayer ?: break
                _currentTime.value = p.currentPosition / 1000.0
                // A non-positive duration, as reported before the media length is known, is
                // published as 0.0.
                _duration.value = if (p.duration > 0) p.duration / 1000.0 else 0.0
                delay(500)
            }
        }
    }

    /**
     * 将当前倍速与静音状态应用到播放器
     */
    internal fun applySettingsToPlayer() {
        val player = _exoPlayer ?: return
        player.setPlaybackSpeed(_playbackSpeed.value)
        // Muting writes 0 but keeps volumeBeforeMute: after setVolume(0.4f), toggleMute gives 0
        // and toggling again gives 0.4.
        player.volume = if (_isMuted.value) 0f else volumeBeforeMute
    }

    /**
     * 加载并准备视频；设置了缓存工厂时经由缓存读取
     */
    fun loadVideo(url: String) {
        val player = _exoPlayer ?: return
        // Escapes are turned back into characters before the URI is built, so a backslash-u0041
        // sequence becomes the letter A.
        val videoUrl = decodeUnicodeURL(url)
        _isLoading.value = true
        _error.value = null

        val mediaItem = MediaItem.fromUri(videoUrl)
        val factory = cacheDataSourceFactory
        if (factory != null) {
            player.setMediaSource(DefaultMediaSourceFactory(factory).createMediaSource(mediaItem))
        } else {
            player.setMediaItem(mediaItem)
        }
        player.prepare()
        // Runs in viewModelScope on this player instance, so it is cancelled with the view model.
        viewModelScope.launch { checkPreparedPlayback(player, this@BaseVideoPlayerViewModel) }
    }

    /**
     * 将 URL 中的 Unicode 转义（反斜杠、u 与四位十六进制）还原为字符
     */
    fun decodeUnicodeURL(url: String): String =
        Regex("\\\\u([0-9a-fA-F]{4})").replace(url) { it.groupValues[1].toInt(16).toChar().toString() }

    fun play() {
        _exoPlayer?.play()
    }

    fun pause() {
        _exoPlayer?.pause()
    }

    fun togglePlayPause() {
        if (_exoPlayer?.isPlaying == true) pause() else play()
    }

    fun setPlaybackSpeed(speed: Float) {
        _playbackSpeed.value = speed
        _exoPlayer?.setPlaybackSpeed(speed)
    }

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        applySettingsToPlayer()
    }

    /**
     * 设置音量（0..1）；调到 0 即静音，调高则取消静音
     */
    fun setVolume(volume: Float) {
        _volume.value = volume
        // Only a positive volume is remembered for unmuting, so setVolume(0f) mutes without losing
        // the last audible level.
        if (volume > 0f) volumeBeforeMute = volume
        _isMuted.value = volume <= 0f
        applySettingsToPlayer()
    }

    /**
     * 重新准备当前媒体
     */
    open fun reload() {
        // Clears the error but not the media, so prepare retries whatever item the player already
        // holds.
        _error.value = null
        _exoPlayer?.prepare()
    }

    /**
     * 释放播放器
     */
    fun cleanup() {
        timeUpdateJob?.cancel()
        stopNetworkSpeedMonitoring()
        // The loops stop before the release, and nulling the player also ends the time loop on its
        // next pass.
        _exoPlayer?.release()
        _exoPlayer = null
        _isPlaying.value = false
        println("🧹 Player released")
    }

    /**
     * 每秒采样本应用接收的字节数，得出下载速度
     */
    fun startNetworkSpeedMonitoring() {
        if (networkSpeedJob?.isActive == true) return
        networkSpeedJob = viewModelScope.launch {
            // The baseline is read before the first delay, so each sample covers about one second:
            // going from 1,000,000 to 1,250,000 bytes publishes 250,000 bytes per second, and a
            // drop in the counter is clamped to 0.
            var lastBytes = TrafficStats.getUidRxBytes(Process.myUid())
            while (isActive) {
                delay(1000)
                val bytes = TrafficStats.getUidRxBytes(Process.myUid())
                _networkSpeed.value = (bytes - lastBytes).coerceAtLeast(0L)
                lastBytes = bytes
            }
        }
    }

    fun stopNetworkSpeedMonitoring() {
        networkSpeedJob?.cancel()
        networkSpeedJob = null
        // Reset so the UI does not keep showing the last sample.
        _networkSpeed.value = 0L
    }

    override fun onCleared() {
        super.onCleared()
        cleanup()
    }
}
