/*
 * Lists the user's watch history from a view model, one row per entry, with a clear-all action and
 * per-row delete. The screen shows one of four things, checked in this order: a spinner while
 * loading, an error with a button that clears it, an empty message, or the list. Tapping a row
 * takes the video id from the entry id and navigates to the player route with a zero-based episode
 * and a resume time. Each row turns its timestamp into a date string for TimeFormatter and shows
 * watched progress as a fraction of the total duration.
 */
package com.mirolin.shortdrama.ui.screens

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsWatchHistoryScreenKt.watchHistoryBackButton
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsWatchHistoryScreenKt.watchHistoryClearIcon
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsWatchHistoryScreenKt.watchHistoryDeleteItemIcon
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsWatchHistoryScreenKt.watchHistoryRetryButtonText
import com.mirolin.shortdrama.ui.screens.ComposableSingletonsWatchHistoryScreenKt.watchHistoryTitle
import com.mirolin.shortdrama.utils.TimeFormatter
import com.mirolin.shortdrama.viewmodels.WatchHistoryViewModel
import com.mirolin.shortdrama.viewmodels.WatchHistoryViewModelFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 观看历史页面 - 每个作品一行，最新的在前，点击从记录的集数和时间继续播放
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchHistoryScreen(navController: NavController) {
    val context = LocalContext.current
    // The view model gets only the application context through its factory.
    val viewModel: WatchHistoryViewModel = viewModel(
        factory = WatchHistoryViewModelFactory(context.applicationContext as Application)
    )
    val watchHistory by viewModel.watchHistory.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = watchHistoryTitle,
                navigationIcon = watchHistoryBackButton,
                actions = {
                    if (watchHistory.isNotEmpty()) {
                        IconButton(
                            onClick = { viewModel.clearWatchHistory() },
                            content = watchHistoryClearIcon
                        )
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            when {
                // Loading is checked first, so while it is true neither an error nor the list is
                // shown.
                isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                error != null -> {
                    // The elvis operator is needed because the delegated error cannot be
                    // smart-cast. The button runs clearError; once error is null, the when falls
                    // through to the empty or list branch.
                    ErrorRetry(
                        message = error ?: "",
                        onRetry = viewModel::clearError,
                        buttonContent = watchHistoryRetryButtonText,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                watchHistory.isEmpty() -> {
                    Text(
                        text = "暂无观看记录",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by item.id, so ids must be unique within watchHistory.
                        items(watchHistory, key = { it.id }) { item ->
                            WatchHistoryRow(
                                item = item,
                                onClick = {
                                    // id 为 "<作品ID>_<从0开始的集数>"，episode 从1开始，watchedDuration 为秒
                                    val videoId = item.id.substringBeforeLast("_")
                                    navController.navigate(
                                        "video_player/$videoId?episode=${item.episode - 1}&timestamp=${item.watchedDuration}"
                                    )
                                },
                                onDelete = { viewModel.deleteHistoryItem(item.id) }
                            )
                            // A divider follows every row, including the last one.
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun WatchHistoryRow(
    item: WatchHistoryItem,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Date(item.timestamp) treats the timestamp as epoch milliseconds. The formatter is built on
    // each composition with the device's default locale.
    val context = LocalContext.current
    // TimeFormatter 解析日期字符串，这里先把时间戳格式化成它认识的格式
    val timeAgo = TimeFormatter.formatTimeAgo(
        context,
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.timestamp))
    )
    // For example, 30 watched of 120 total gives 0.25; a watched value past the total is capped at
    // 1. A zero or negative total yields 0, which avoids dividing by zero.
    val progress = if (item.totalDuration > 0) {
        (item.watchedDuration.toFloat() / item.totalDuration).coerceIn(0f, 1f)
    } else {
        0f
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image loader is looked up from CacheManager each time the row composes.
        AsyncImage(
            model = item.coverUrl,
            contentDescription = null,
            imageLoader = CacheManager.getInstance(context).imageLoader,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(width = 72.dp, height = 96.dp)
                .clip(RoundedCornerShape(6.dp))
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // The stored episode is already one-based, so it is shown as is next to the total
            // episode count.
            Text(
                text = "第${item.episode}集 / 共${item.totalEpisodes}集",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(6.dp))
            // Passing progress as a lambda lets the indicator read the value when it draws.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = timeAgo,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            )
        }
        // Delete receives the row's full id, episode suffix included, so it removes only that
        // entry.
        IconButton(onClick = onDelete, content = watchHistoryDeleteItemIcon)
    }
}
