/*
 * Keeps the home screen's static slot content as single shared lambdas: a retry button label, the
 * search field's placeholder, its search icon and clear icon, and the category tab icon, all
 * labelled through string resources.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.mirolin.shortdrama.R

internal object ComposableSingletonsHomeScreenKt {
    @JvmField
    val homeRetryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_retry))
    }

    @JvmField
    val homeSearchPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.search_placeholder))
    }

    @JvmField
    val homeSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = stringResource(R.string.common_search)
        )
    }

    @JvmField
    val homeClearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource(R.string.common_cancel)
        )
    }

    @JvmField
    val homeTabCategoryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Apps,
            contentDescription = stringResource(R.string.tab_category)
        )
    }
}
