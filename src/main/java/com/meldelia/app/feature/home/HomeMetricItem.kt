/*
 * Describes one metric item: its value and label text, an icon, optional supporting text and an
 * accent from the design system theme.
 */
package com.meldelia.app.feature.home

import androidx.compose.ui.graphics.vector.ImageVector
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent

internal data class HomeMetricItem(
    val value: String,
    val label: String,
    val icon: ImageVector,
    val supporting: String?,
    val accent: MeldeliaAccent,
)
