/*
 * Renders the home feed from HomeViewModel's single uiState: a search field, a horizontal row of
 * category chips, and a pull-to-refresh grid that shows a spinner, an error with retry, or video
 * cards. User actions go straight to view-model methods. Analytics are logged from category chip
 * taps, and for searches only after the results have loaded. Grid columns, padding and spacing
 * come from the screen width through homeScreenConfig and are recomputed only when the width
 * changes. ErrorRetry is internal, so other screens in the module can reuse it.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.mirolin.shortdrama.R
import com.mirolin.shortdrama.analytics.AnalyticsManager
import com.mirolin.shortdrama.cache.CacheManager
import com.mirolin.shortdrama.models.Video
import com.mirolin.shortdrama.utils.LanguageManager
import com.mirolin.shortdrama.utils.TimeFormatter
import com.mirolin.shortdrama.viewmodels.HomeViewModel

/**
 * 首页：搜索框、分类、视频网格，支持下拉刷新与出错重试
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onVideoClick: (Int) -> Unit
) {
    val context = LocalContext.current
    val viewModel: HomeViewModel = viewModel()
    // remember keeps one lookup for the composition's lifetime instead of calling getInstance on
    // every recomposition.
    val analyticsManager = remember { AnalyticsManager.getInstance(context) }
    val uiState by viewModel.uiState.collectAsState()
    val currentLang by LanguageManager.getInstance(context).currentLanguage.collectAsState()

    // 根据屏幕宽度计算布局
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Recomputed only when screenWidthDp changes, such as on rotation; a width of 700 gives 3
    // columns, 24dp padding and 16dp spacing.
    val screenConfig = remember(screenWidthDp) { homeScreenConfig(screenWidthDp) }

    // The search is logged once its results arrive, so the count is the one shown.
    var pendingSearch by remember { mutableStateOf<String?>(null) }
    // Keyed on both values, so it reruns when a search is queued and again when loading ends.
    // While isLoading is true it waits. Once loading is false, the count is logged only if the
    // state is still a search, and pendingSearch is cleared either way.
    LaunchedEffect(pendingSearch, uiState.isLoading) {
        val query = pendingSearch
        if (query != null && !uiState.isLoading) {
            if (uiState.isSearching) {
                analyticsManager.logSearch(query, uiState.videos.size)
            }
            pendingSearch = null
        }
    }
    // Reads searchQuery from the uiState of the current composition; both the search icon and the
    // keyboard Search action call it.
    val onSearch = {
        val query = uiState.searchQuery
        viewModel.search(query)
        // A blank query only reloads the feed, so it is not logged as a search.
        if (query.isNotBlank()) pendingSearch = query
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 搜索框
        OutlinedTextField(
            value = uiState.searchQuery,
            onValueChange = viewModel::updateSearchQuery,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = ComposableSingletonsHomeScreenKt.homeSearchPlaceholder,
            leadingIcon = {
                IconButton(onClick = onSearch, content = ComposableSingletonsHomeScreenKt.homeSearchIcon)
            },
            trailingIcon = if (uiState.searchQuery.isNotEmpty()) {
                {
                    // Shown only while the field has text.
                    IconButton(onClick = viewModel::clearSearch, content = ComposableSingletonsHomeScreenKt.homeClearIcon)
                }
            } else null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() })
        )

        // 分类：全部 + 服务器返回的分类；服务器以 0 表示全部
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ComposableSingletonsHomeScreenKt.homeTabCategoryIcon()
            // Selected for both null and 0. Tapping it sends null rather than 0, and unlike the
            // category chips it logs no analytics event.
            FilterChip(
                selected = uiState.selectedCategoryId == null || uiState.selectedCategoryId == 0,
                onClick = { viewModel.selectCategory(null) },
                label = { Text(text = stringResource(R.string.home_category_all)) }
            )
            // Each title is resolved once per chip, so the logged name matches the chip label in
            // the current language.
            uiState.categories.forEach { category ->
                val categoryTitle = category.getDisplayTitle(currentLang)
                FilterChip(
                    selected = uiState.selectedCategoryId == category.id,
                    onClick = {
                        analyticsManager.logCategorySelect(categoryTitle, category.id.toString())
                        viewModel.selectCategory(category.id)
                    },
                    label = { Text(text = categoryTitle) }
                )
            }
        }

        // weight(1f) gives the grid the height left under the search field and chips; the
        // indicator follows isRefreshing, which is separate from isLoading.
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            val error = uiState.error
            // isLoading is tested before error, so a retry shows the spinner even while the
            // previous error is still set.
            when {
                uiState.isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                error != null -> {
                    ErrorRetry(
                        message = error,
                        onRetry = viewModel::retry,
                        buttonContent = ComposableSingletonsHomeScreenKt.homeRetryButtonText,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                else -> {
                    val videos = uiState.videos
                    // Built once per composition from the current list, language and layout, and
                    // shared by every grid cell.
                    val itemContent = HomeGridItemContent(videos, currentLang, screenConfig, analyticsManager, onVideoClick)
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(screenConfig.gridColumns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = screenConfig.contentPadding,
                        horizontalArrangement = Arrangement.spacedBy(screenConfig.horizontalSpacing),
                        verticalArrangement = Arrangement.spacedBy(screenConfig.verticalSpacing)
                    ) {
                        // The key lambda maps each item to its Video id, so each card's state
                        // follows its video through updates; every item spans one column and
                        // shares a null content type.
                        items(
                            count = videos.size,
                            key = HomeGridItemsKey({ (it as Video).id }, videos),
                            span = HomeGridItemsSpan({ GridItemSpan(1) }, videos),
                            contentType = HomeGridItemsContentType({ null }, videos),
                            itemContent = { index -> itemContent.invoke(this, index) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * 根据屏幕宽度得出布局：手机（<600dp）两列，平板三列，840dp 以上四列
 */
private fun homeScreenConfig(screenWidthDp: Int): HomeScreenConfig {
    // 600dp is the tablet threshold; a width of 599 gets phone settings: 12dp padding, 12dp
    // spacing and 2 columns.
    val isTablet = screenWidthDp >= 600
    val padding = if (isTablet) 24.dp else 12.dp
    val spacing = if (isTablet) 16.dp else 12.dp
    return HomeScreenConfig(
        screenWidthDp = screenWidthDp,
        isTablet = isTablet,
        gridColumns = when {
            // Tested before isTablet, so widths of 840 and above get 4 columns rather than 3.
            screenWidthDp >= 840 -> 4
            isTablet -> 3
            else -> 2
        },
        contentPadding = PaddingValues(padding),
        horizontalSpacing = spacing,
        verticalSpacing = spacing
    )
}

/**
 * 视频卡片：封面、当前语言的标题、时长与发布时间
 */
@Composable
fun VideoCard(
    video: Video,
    lang: String,
    screenWidthDp: Int,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Fetched once and remembered, so covers load through the CacheManager loader rather than
    // Coil's default.
    val imageLoader = remember { CacheManager.getInstance(context).imageLoader }
    val title = video.getDisplayTitle(lang)

    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // The title doubles as the content description. The cover is cropped to a 3:4 frame, so
        // 150dp wide gives 200dp tall.
        AsyncImage(
            model = video.avatar,
            contentDescription = title,
            imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.padding(8.dp)) {
            // Switches to titleSmall at the same 600dp threshold that homeScreenConfig uses for
            // tablets.
            Text(
                text = title,
                style = if (screenWidthDp >= 600) MaterialTheme.typography.titleSmall
                    else MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = TimeFormatter.formatDuration(context, video.duration),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = TimeFormatter.formatTimeAgo(context, video.createdAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * 错误信息和重试按钮
 */
@Composable
internal fun ErrorRetry(
    message: String,
    onRetry: () -> Unit,
    buttonContent: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so its alignment takes effect outside the 24dp inner
    // padding.
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = message, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry, content = buttonContent)
    }
}
