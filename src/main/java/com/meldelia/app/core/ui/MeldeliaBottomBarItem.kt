/*
 * Holds one bottom bar item's key, label, action content description and Compose vector icon.
 */
package com.meldelia.app.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class MeldeliaBottomBarItem(
    val key: String,
    val label: String,
    val actionContentDescription: String,
    val icon: ImageVector,
)
