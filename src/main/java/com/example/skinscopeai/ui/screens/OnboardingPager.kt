/*
 * Animates a pager forward by one page from its current page.
 */
package com.example.skinscopeai.ui.screens

import androidx.compose.foundation.pager.PagerState

/** 다음 페이지로 넘긴다. */
suspend fun animateToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
