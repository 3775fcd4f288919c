/*
 * Renders the category tab as its localized title, centered in a box that fills all available
 * space.
 */
package com.mirolin.shortdrama.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.mirolin.shortdrama.R

@Composable
fun CategoryScreen() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The title comes from string resources, so it follows the device language.
        Text(text = stringResource(R.string.tab_category))
    }
}
