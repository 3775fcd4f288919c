/*
 * Shows one video's detail page. A view model created for the given videoId supplies the video,
 * its recommendations and an error, and the screen picks one of three states: content, retry or
 * spinner. Once the video is loaded, a player view model is created at screen level for that video
 * and handed to the header. The header shows the cover until play is tapped, then builds the
 * player and plays the first episode inline. When playback ends it tears that player down and
 * hands off through onPlayVideo. Recommended videos follow the header in the same lazy list, and a
 * back button floats above everything.
 */
package com.mirolin.shortdrama.ui.screens

import android.app.Activity
import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.mirolin.shortdrama.R
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.ui.screens.player.PlayerPauseEffect
import com.mirolin.shortdrama.utils.LanguageManager
import com.mirolin.shortdrama.utils.TimeFormatter
import com.mirolin.shortdrama.viewmodels.VideoDetailViewModel
import com.mirolin.shortdrama.viewmodels.VideoDetailViewModelFactory
import com.mirolin.shortdrama.viewmodels.VideoPlayerViewModel
import com.mirolin.shortdrama.viewmodels.VideoPlayerViewModelFactory

/**
 * 视频详情页：封面（可就地播放第一集）、标题、简介、标签、推荐视频
 */
@Composable
fun VideoDetailScreen(
    videoId: Int,
    onBack: () -> Unit,
    onVideoClick: (Int) -> Unit,
    onPlayVideo: (videoId: Int, episode: Int) -> Unit
) {
    val context = LocalContext.current
    // The factory is only used when this owner has no VideoDetailViewModel yet; that is how
    // videoId and the application context reach the view model.
    val viewModel: VideoDetailViewModel = viewModel(
        factory = VideoDetailViewModelFactory(videoId, context.applicationContext as Application)
    )
    val video by viewModel.video.collectAsState()
    val recommendedVideos by viewModel.recommendedVideos.collectAsState()
    val error by viewModel.error.collectAsState()
    // The language is collected at screen level and passed into the header, so a language switch
    // recomposes the title and description.
    val currentLang by LanguageManager.getInstance(context).currentLanguage.collectAsState()

    // 离开页面时恢复系统栏
    DisposableEffect(Unit) {
        RestoreSystemBars((context as? Activity)?.window)
    }
    // Keyed on videoId, so its dispose result also runs when the screen is recomposed with a
    // different id, not only when the page leaves composition.
    DisposableEffect(videoId) {
        VideoDetailDisposeResult()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The delegated state values are copied into locals so the when branches below can
        // smart-cast them to non-null.
        val currentVideo = video
        val currentError = error
        // The branch order matters: a loaded video is shown even if an error is also set, and the
        // spinner appears only when both are null.
        when {
            currentVideo != null -> {
                // The inline player lives here rather than in the header item, so scrolling the
                // header away keeps it playing; leaving the page pauses it.
                val playerViewModel: VideoPlayerViewModel = viewModel(
                    key = "detail_player_${currentVideo.id}",
                    factory = VideoPlayerViewModelFactory(currentVideo, context.applicationContext as Application)
                )
                // Keyed on the player view model instance, so a different video id produces a new
                // instance and a fresh effect for it.
                DisposableEffect(playerViewModel) { PlayerPauseEffect(playerViewModel) }
                // Built from the current recommendation list and click callback; the items block
                // below calls it with each index.
                val itemContent = VideoDetailItemContent(recommendedVideos, onVideoClick)
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The fixed "header" key keeps this item apart from the recommendation items,
                    // which are keyed by video id.
                    item(key = "header") {
                        VideoDetailHeader(currentVideo, currentLang, playerViewModel, onPlayVideo)
                    }
                    // The key lambda reads each entry's Video id, and lazy list keys must be
                    // unique, so recommendedVideos must not repeat an id. The contentType lambda
                    // returns null for every entry.
                    items(
                        count = recommendedVideos.size,
                        key = VideoDetailItemsKey({ (it as Video).id }, recommendedVideos),
                        contentType = VideoDetailItemsContentType({ null }, recommendedVideos),
                        itemContent = { index -> itemContent.invoke(this, index) }
                    )
                }
            }
            currentError != null -> {
                // The error text is shown as received, and the button calls the view model's
                // retry.
                ErrorRetry(
                    message = currentError,
                    onRetry = viewModel::retry,
                    buttonContent = ComposableSingletonsVideoDetailScreenKt.videoDetailRetryButtonText,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            else -> {
                // Neither a video nor an error is present yet, so loading is still in progress.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }

        // 返回按钮，浮在封面之上
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .statusBarsPadding()
                .padding(8.dp)
                .background(Color.Black.copy(alpha = 0.4f), CircleShape),
            content = ComposableSingletonsVideoDetailScreenKt.videoDetailBackIcon
        )
    }
}

/**
 * 封面与视频信息。点击播放就地播放第一集，第一集播完后进入播放器页面。
 */
@Composable
private fun VideoDetailHeader(
    video: Video,
    lang: String,
    playerViewModel: VideoPlayerViewModel,
    onPlayVideo: (videoId: Int, episode: Int) -> Unit
) {
    val context = LocalContext.current
    // The player stays null until initializePlayer runs in the play button's onClick; once it is
    // set, the box switches from the cover to a PlayerView.
    val player by playerViewModel.player.collectAsState()
    // This is kept as a State object rather than read through a delegate, so the end listener can
    // read the episode index current at the time the event fires, not a value frozen at
    // composition.
    val currentEpisodeIndex = playerViewModel.currentEpisodeIndex.collectAsState()
    // Remembered so the image loader lookup happens once for this header instead of on every
    // recomposition.
    val imageLoader = remember { CacheManager.getInstance(context).imageLoader }
    val title = video.getDisplayTitle(lang)

    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            val exoPlayer = player
            // Once a player exists, the cover and play button are gone. The PlayerView hides its
            // own controller, and update re-attaches it whenever the player reference changes.
            if (exoPlayer != null) {
                AndroidView(
                    factory = { PlayerView(it).apply { useController = false } },
                    update = { it.player = exoPlayer },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                AsyncImage(
                    model = video.avatar,
                    contentDescription = title,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // If initializePlayer leaves player.value null, the safe call skips adding the
                // listener. Playback can still start, but no hand-off to the player page will
                // happen.
                IconButton(
                    onClick = {
                        // 第一集结束时跳转到播放器页面：有多集则从下一集开始。监听在 initialize 之前
                        // 注册，先于播放器自身的自动连播收到结束事件
                        playerViewModel.initializePlayer(context)
                        playerViewModel.player.value?.addListener(
                            PlaybackEndListener(
                                { id ->
                                    // The inline player stops here, so only the player page plays on.
                                    playerViewModel.cleanup()
                                    // For example, a multi-episode video opens the player page at
                                    // index 1, which is the second episode; a single-episode video
                                    // reopens at index 0.
                                    onPlayVideo(id, if (video.hasMultipleEpisodes) 1 else 0)
                                },
                                video,
                                currentEpisodeIndex
                            )
                        )
                        playerViewModel.initialize(context)
                        playerViewModel.play()
                    },
                    modifier = Modifier
                        .size(72.dp)
                        .background(Color.Black.copy(alpha = 0.4f), CircleShape),
                    content = ComposableSingletonsVideoDetailScreenKt.videoDetailPlayIcon
                )
            }
        }

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            Text(
                text = video.getDisplayDescription(lang),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // 标签
            val tags = video.getTags()
            // The row is skipped when there are no tags; otherwise the column's 8dp spacing would
            // still surround an empty child.
            if (tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    tags.forEach { tag ->
                        Text(
                            text = tag,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(4.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            // 时长、集数、发布时间
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val metaStyle = MaterialTheme.typography.bodySmall
                val metaColor = MaterialTheme.colorScheme.onSurfaceVariant
                // Duration and creation time are both handed to TimeFormatter with the context,
                // which produces the displayed strings.
                Text(text = TimeFormatter.formatDuration(context, video.duration), style = metaStyle, color = metaColor)
                // The episode count from getEpisodeCount is inserted into a string resource
                // template.
                Text(
                    text = stringResource(R.string.video_detail_episode_count, video.getEpisodeCount()),
                    style = metaStyle,
                    color = metaColor
                )
                Text(text = TimeFormatter.formatTimeAgo(context, video.createdAt), style = metaStyle, color = metaColor)
            }
        }
    }
}

/**
 * 推荐视频行：封面与当前语言的标题，与 VideoCard 一致
 */
@Composable
fun RecommendedVideoCard(
    video: Video,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Each card remembers its own image loader lookup.
    val imageLoader = remember { CacheManager.getInstance(context).imageLoader }
    // Each card collects the language itself instead of receiving it as a parameter, so its title
    // follows language changes without help from the caller.
    val currentLang by LanguageManager.getInstance(context).currentLanguage.collectAsState()
    val title = video.getDisplayTitle(currentLang)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A width of 60dp at a 3:4 ratio gives an 80dp-tall cover.
        AsyncImage(
            model = video.avatar,
            contentDescription = title,
            imageLoader = imageLoader,
            modifier = Modifier
                .width(60.dp)
                .aspectRatio(3f / 4f)
                .clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        // weight(1f) gives the title whatever width the cover leaves; the title wraps to two lines
        // and then ellipsizes.
        Text(
            text = title,
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
