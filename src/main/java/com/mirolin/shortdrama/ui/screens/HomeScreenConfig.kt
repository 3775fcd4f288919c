package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

/**
 * 屏幕配置数据类
 * 根据屏幕宽度得出的布局参数
 */
data class HomeScreenConfig(
    val screenWidthDp: Int,           // 屏幕宽度（dp）
    val isTablet: Boolean,            // 是否是平板
    val gridColumns: Int,             // 网格列数
    val contentPadding: PaddingValues,// 内容内边距
    val horizontalSpacing: Dp,        // 水平间距
    val verticalSpacing: Dp           // 垂直间距
)
