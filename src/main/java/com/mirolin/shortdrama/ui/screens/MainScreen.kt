/*
 * Builds the app's root Compose layout: a Scaffold whose bottom bar and content padding depend on
 * the current route, wrapped around a NavHost that maps route strings to screens. The observed
 * back stack entry supplies the current route, which drives three things: a RouteState snapshot
 * deciding bar visibility and full-screen content, a screen-view log on each route change, and the
 * status bar icon colour. Tab taps and Discover's home callback navigate with popUpTo the start
 * destination plus saveState/restoreState, so each tab keeps its own back stack. Detail and player
 * routes carry a numeric video id, plus episode and timestamp for the player, which each
 * destination parses back from its arguments.
 */
package com.mirolin.shortdrama.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.mirolin.shortdrama.analytics.AnalyticsManager
import com.mirolin.shortdrama.ui.screens.player.DirectVideoPlayerScreen
import com.mirolin.shortdrama.utils.LanguageManager

@Composable
fun MainScreen() {
    val context = LocalContext.current
    // Used only by the bottom bar click handler, which records the tapped tab before navigating.
    val analyticsManager = AnalyticsManager.getInstance(context)
    val navController = rememberNavController()
    
    // 监听语言变化
    val languageManager = LanguageManager.getInstance(context)
    val currentLanguage by languageManager.currentLanguage.collectAsState()
    
    // 检测屏幕宽度
    val configuration = LocalConfiguration.current
    val screenWidthDp = remember(configuration) { configuration.screenWidthDp }
    // Strictly greater than 600: a 600dp-wide screen counts as narrow (64dp bar, 24dp icons),
    // while 601dp counts as wide (80dp bar, 28dp icons).
    val isWideScreen = remember(screenWidthDp) { screenWidthDp > 600 }
    
    // 计算导航栏高度
    val navigationBarHeight = remember(isWideScreen) { if (isWideScreen) 80.dp else 64.dp }
    val iconSize = remember(isWideScreen) { if (isWideScreen) 28.dp else 24.dp }
    // Not wrapped in remember because it reads MaterialTheme.typography, which is only available
    // from the composition.
    val textStyle = if (isWideScreen) MaterialTheme.typography.bodyMedium 
        else MaterialTheme.typography.bodySmall 
    
    // The order of this list is the left-to-right order of the bottom bar items.
    val items = listOf(
        Screen.Home,
        Screen.Discover,
        Screen.WatchHistory,
        Screen.Settings
    )

    // Collecting the back stack entry as state recomposes MainScreen on every navigation. The
    // destination route is the registered pattern, such as "video_detail/{videoId}", not the
    // filled-in path, which is why detail and player checks use startsWith.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination
    val currentRoute = currentDestination?.route
    
    // 缓存路由状态
    val routeState = remember(currentRoute) {
        // Rebuilt only when the route string changes, so the bar-visibility and full-screen flags
        // are not recomputed on unrelated recompositions.
        RouteState(currentRoute)
    }

    // 监听导航变化
    LaunchedEffect(currentRoute) {
        // currentRoute is null before the graph has a destination; nothing is logged then.
        currentRoute?.let { route ->
            val screenName = when {
                // Branches are tested in order and the first match wins; a route starting with
                // "home" maps to home_screen even if it matches a later rule.
                route.startsWith("home") -> "home_screen"
                route == Screen.Discover.route -> "discover_screen"
                route == Screen.WatchHistory.route -> "watch_history_screen"
                route == Screen.Settings.route -> "settings_screen"
                route.startsWith("video_detail") -> "video_detail_screen"
                route.startsWith("video_player") -> "video_player_screen"
                else -> "unknown_screen"
            }
            // The screen view only goes to Logcat here; analyticsManager is not called for it.
            Log.d("Analytics", "screen_view: $screenName")
        }
    }
    
    // 统一管理状态栏样式
    val systemUiController = rememberSystemUiController()
    // The player and Discover routes deliberately leave the status bar untouched, so whatever
    // those screens set stays in place. Returning to any other route resets it to transparent with
    // the icon colour below.
    LaunchedEffect(currentRoute, systemUiController) {
        when {
            // Checked before the video_detail branch; with no null route, control falls through to
            // the dark-icon default.
            currentRoute != null && (currentRoute.startsWith("video_player") || currentRoute == Screen.Discover.route) -> {
                // 视频播放页面和发现页面：不在此处修改状态栏
            }
            currentRoute != null && currentRoute.startsWith("video_detail") -> {
                // 视频详情页面：透明背景，白色图标
                systemUiController.setStatusBarColor(
                    color = Color.Transparent,
                    darkIcons = false
                )
            }
            else -> {
                // 其他页面：透明背景，深色图标
                systemUiController.setStatusBarColor(
                    color = Color.Transparent,
                    darkIcons = true
                )
            }
        }
    }
    
    Scaffold(
        // 隐藏底部导航栏在视频播放页面、详情页面和发现页面
        bottomBar = {
            if (routeState.showBottomBar) {
                // Zero insets stop the bar from adding system-bar padding, so its height is
                // exactly navigationBarHeight.
                NavigationBar(
                    windowInsets = WindowInsets(0, 0, 0, 0), // 确保底部导航栏本身不额外填充 Insets 撑开高度
                    modifier = Modifier.height(navigationBarHeight)
                ) {
                    val currentDestination = navBackStackEntry?.destination
                    // An item is selected when any destination in the current hierarchy has its
                    // route, so it stays highlighted while a nested destination under it is shown.
                    items.forEach { screen ->
                        NavigationBarItem(
                            selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true,
                            onClick = remember(screen, analyticsManager, navController) {
                                {
                                    // These analytics titles are fixed strings, independent of the
                                    // localized label shown in the bar; the else branch covers any
                                    // other Screen value.
                                    val screenTitle = when (screen) {
                                        Screen.Home -> "首页"
                                        Screen.Discover -> "发现"
                                        Screen.WatchHistory -> "历史"
                                        Screen.Settings -> "设置"
                                        else -> "其他"
                                    }
                                    analyticsManager.logCategorySelect(screenTitle, screen.route)
                                    navController.navigate(screen.route) {
                                        // Popping to the start destination, saving state, keeps
                                        // the back stack from growing with each tab switch and
                                        // stores the tab being left.
                                        popUpTo(navController.graph.findStartDestination().id) {
                                            saveState = true
                                        }
                                        // Reselecting the current tab does not push a duplicate
                                        // copy, and restoreState brings back the target tab's
                                        // saved stack.
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            },
                            icon = {
                                Icon(
                                    screen.icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(iconSize)
                                )
                            },
                            label = { 
                                Text(
                                    stringResource(screen.titleResId),
                                    style = textStyle
                                ) 
                            }
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        val startDestination = Screen.Home.route
        
        // 视频详情、播放和发现页面使用全屏，不应用底部导航栏的内边距
        val modifier = when {
            // These routes drop the Scaffold's innerPadding so their content fills the whole area,
            // including space the padding would otherwise reserve.
            routeState.isVideoDetail || routeState.isVideoPlayer || routeState.isDiscover -> Modifier.fillMaxSize()
            else -> Modifier.padding(innerPadding)
        }
        
        // The graph builder lambda is remembered per navController so the same builder instance is
        // passed on every recomposition.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = modifier,
            builder = remember<NavGraphBuilder.() -> Unit>(navController) {
                {
            composable(Screen.Home.route) {
                // From Home a tap opens the detail page, not the player.
                val onVideoClick = remember(navController) {
                    { videoId: Int ->
                        // 跳转到视频详情页面
                        navController.navigate("video_detail/$videoId")
                    }
                }
                HomeScreen(
                    onVideoClick = onVideoClick
                )
            }
            composable(Screen.Discover.route) {
                // Uses the same pop, save and restore options as the bottom bar, so returning Home
                // from Discover behaves like tapping the Home tab.
                val onHomeClick = remember(navController) {
                    {
                        navController.navigate(Screen.Home.route) {
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                }
                // Opens the player directly at episode 0 and timestamp 0, skipping the detail
                // page.
                val onVideoClick = remember(navController) {
                    { videoId: Int ->
                        // 直接跳转到播放页面，默认从第一集开始
                        navController.navigate("video_player/${videoId}?episode=0&timestamp=0")
                    }
                }
                DiscoverScreen(
                    onHomeClick = onHomeClick,
                    onVideoClick = onVideoClick
                )
            }
            composable(Screen.WatchHistory.route) {
                // The only destination given the controller itself, so it builds its own routes.
                WatchHistoryScreen(
                    navController = navController
                )
            }
            composable(Screen.Settings.route) {
                SettingsScreen()
            }
            // If videoId is missing or not an integer, toIntOrNull yields null and this
            // destination composes nothing.
            composable("video_detail/{videoId}") { backStackEntry ->
                val videoId = backStackEntry.arguments?.getString("videoId")?.toIntOrNull()
                videoId?.let { id ->
                    val onBack = remember<() -> Unit>(navController) {
                        { navController.navigateUp() }
                    }
                    // Each related video pushes another detail page, so navigateUp returns to the
                    // previous detail page.
                    val onVideoClick = remember(navController) {
                        { videoId: Int ->
                            // 跳转到所选视频的详情页面
                            navController.navigate("video_detail/$videoId")
                        }
                    }
                    // onPlayVideo always starts at timestamp 0 and is not remembered, unlike the
                    // other callbacks.
                    VideoDetailScreen(
                        videoId = id,
                        onBack = onBack,
                        onVideoClick = onVideoClick,
                        onPlayVideo = { playId, episode -> navController.navigate("video_player/$playId?episode=$episode&timestamp=0") }
                    )
                }
            }
            // episode and timestamp are query arguments; when absent or unparsable they fall back
            // to 0 and 0L below.
            composable("video_player/{videoId}?episode={episode}&timestamp={timestamp}") { backStackEntry ->
                val videoId = backStackEntry.arguments?.getString("videoId")?.toIntOrNull()
                // For example "video_player/42?episode=3&timestamp=1500" yields id 42, episode 3
                // and timestamp 1500L.
                val episode = backStackEntry.arguments?.getString("episode")?.toIntOrNull() ?: 0
                val timestamp = backStackEntry.arguments?.getString("timestamp")?.toLongOrNull() ?: 0L
                
                videoId?.let { id ->
                    val onBack = remember<() -> Unit>(navController) {
                        { navController.navigateUp() }
                    }
                    DirectVideoPlayerScreen(
                        videoId = id,
                        initialEpisode = episode,
                        initialTimestamp = timestamp,
                        onBack = onBack
                    )
                }
            }
                }
            }
        )
    }
}

// Route state cache class
private class RouteState(route: String?) {
    /**
     * A null route also hides the bar, so it stays hidden until the first destination is known.
     */
    val showBottomBar = route != null && 
        !route.startsWith("video_detail") && 
        !route.startsWith("video_player") && 
        route != Screen.Discover.route
    val isVideoDetail = route?.startsWith("video_detail") == true
    val isVideoPlayer = route?.startsWith("video_player") == true
    val isDiscover = route == Screen.Discover.route
    val isHome = route?.startsWith("home") == true
}
