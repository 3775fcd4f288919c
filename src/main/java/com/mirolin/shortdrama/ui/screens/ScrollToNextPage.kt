/*
 * Animates a pager to the page after the given current page.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState, currentPage: Int) {
    pagerState.animateScrollToPage(currentPage + 1)
}
