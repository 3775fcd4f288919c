/*
 * Shows recommended videos as a full-screen vertical pager whose settled page plays.
 * DiscoverViewModel supplies the list, loading and error flows and fetches further batches, while
 * each page owns a DiscoverVideoPlayerViewModel keyed by video id. The screen picks one of three
 * states: an error page with retry when nothing has loaded, a spinner while the list is empty, and
 * otherwise the pager with pull-to-refresh and an error bar. Loading ahead starts two pages from
 * the end, and a page that finishes playing scrolls to the next through a scope owned by the
 * screen.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsDiscoverScreenKt.discoverBackIcon
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsDiscoverScreenKt.discoverFullscreenIcon
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsDiscoverScreenKt.discoverRetryButtonText
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsDiscoverScreenKt.discoverLoadMoreRetryButtonText
import com.mirolin.shortdrama.utils.LanguageManager
import com.mirolin.shortdrama.viewmodels.DiscoverVideoPlayerViewModel
import com.mirolin.shortdrama.viewmodels.DiscoverVideoPlayerViewModelFactory
import com.mirolin.shortdrama.viewmodels.DiscoverViewModel
import kotlinx.coroutines.launch

/**
 * 发现页面 - 推荐视频的竖向翻页流，当前页自动播放
 */
@kotlin.OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverScreen(
    onHomeClick: () -> Unit,
    onVideoClick: (Int) -> Unit
) {
    val context = LocalContext.current
    val viewModel: DiscoverViewModel = viewModel()
    val videos by viewModel.videos.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // Collected so page titles re-render in the chosen language when it changes.
    val currentLanguage by LanguageManager.getInstance(context).currentLanguage.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Order matters: the error case is tested first, so an empty list with an error shows
        // retry instead of an endless spinner.
        when {
            videos.isEmpty() && error != null -> {
                // 没有任何视频时的错误页
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The branch already checked error != null; the fallback only satisfies the
                    // type, since a delegated property cannot be smart-cast.
                    Text(text = error ?: "", color = Color.White)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = viewModel::refresh, content = discoverRetryButtonText)
                }
            }
            videos.isEmpty() -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
            else -> {
                // The page-count lambda is read again as videos grows, so appended pages become
                // reachable without resetting the pager position.
                val pagerState = rememberPagerState { videos.size }
                val scope = rememberCoroutineScope()

                // 接近最后一页时加载下一批
                LaunchedEffect(pagerState.currentPage, videos.size) {
                    // With 10 videos the load starts on page 8 (10 - 2). The effect is also keyed
                    // on videos.size, so it checks again after each batch arrives. With one video
                    // the threshold is -1, so page 0 triggers it at once.
                    if (pagerState.currentPage >= videos.size - 2) {
                        viewModel.loadNextPage()
                    }
                }

                // The pull indicator follows isLoading, so it shows whenever the view model
                // reports loading, not only after a pull.
                PullToRefreshBox(
                    isRefreshing = isLoading,
                    onRefresh = viewModel::refresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    VerticalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { page ->
                        val video = videos[page]
                        // key(video.id) ties remembered state to the video rather than to its
                        // index, so a refresh that shifts positions does not reuse another video's
                        // state.
                        key(video.id) {
                            // isCurrent compares against settledPage, so a page starts playing
                            // only after a swipe has come to rest, not while it passes by.
                            DiscoverVideoPage(
                                video = video,
                                isCurrent = pagerState.settledPage == page,
                                title = video.getDisplayTitle(currentLanguage),
                                onVideoClick = onVideoClick,
                                // 用页面外的作用域翻页，本页离开组合时动画不会被取消
                                onFinished = { scope.launch { scrollToNextPage(pagerState, page) } }
                            )
                        }
                    }
                }

                // 已有视频时的错误提示条
                error?.let { message ->
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .background(Color.Black.copy(alpha = 0.7f))
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = message,
                            color = Color.White,
                            modifier = Modifier.weight(1f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Clearing the error first hides this bar; the retry only requests the
                        // next page, since the bar appears only once videos exist.
                        Button(
                            onClick = {
                                viewModel.clearError()
                                viewModel.loadNextPage()
                            },
                            content = discoverLoadMoreRetryButtonText
                        )
                    }
                }
            }
        }

        // Placed last in the Box so it draws above every state, including the pager.
        IconButton(
            onClick = onHomeClick,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(8.dp),
            content = discoverBackIcon
        )
    }
}

/**
 * 单个视频页：持有自己的播放器，只有停稳的当前页播放，离开组合时释放
 */
@OptIn(UnstableApi::class)
@Composable
private fun DiscoverVideoPage(
    video: Video,
    isCurrent: Boolean,
    title: String,
    onVideoClick: (Int) -> Unit,
    onFinished: () -> Unit
) {
    val context = LocalContext.current
    // Keyed per video, so each page gets its own view model from the nearest ViewModelStoreOwner;
    // the factory is used only when that key has no instance yet.
    val playerViewModel: DiscoverVideoPlayerViewModel = viewModel(
        key = "discover_${video.id}",
        factory = DiscoverVideoPlayerViewModelFactory(video)
    )
    val player by playerViewModel.player.collectAsState()
    val didFinishPlaying by playerViewModel.didFinishPlaying.collectAsState()

    // Runs again each time isCurrent flips: true calls loadAndPlay with this context, false calls
    // cleanup. A page first composed off-screen also calls cleanup.
    LaunchedEffect(isCurrent) {
        if (isCurrent) {
            playerViewModel.loadAndPlay(context)
        } else {
            playerViewModel.cleanup()
        }
    }

    // 播放结束后翻到下一页；只在结束的这一刻且本页为当前页时触发
    LaunchedEffect(didFinishPlaying) {
        // isCurrent is read here but is not a key, so a page that finished earlier and later
        // becomes current again does not scroll unless didFinishPlaying changes.
        if (didFinishPlaying && isCurrent) {
            onFinished()
        }
    }

    // The DisposableEffectResult comes from VideoPageCleanup; keyed on video.id, it is disposed
    // when the page leaves composition or the id changes.
    DisposableEffect(video.id) {
        VideoPageCleanup(video, playerViewModel)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The PlayerView is created once per page, and update reassigns the player whenever the
        // collected flow emits. useController = false removes the built-in controls, so taps reach
        // the overlay above.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false } },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize()
        )

        // 点击画面进入播放页
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { onVideoClick(video.id) }
        ) {
            Text(
                text = title,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 72.dp, bottom = 32.dp)
            )
        }

        // Opens the same video as the overlay; it sits outside that clickable Box, so it has its
        // own tap target.
        IconButton(
            onClick = { onVideoClick(video.id) },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 8.dp, bottom = 24.dp),
            content = discoverFullscreenIcon
        )
    }
}
