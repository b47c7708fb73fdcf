package com.meldelia.app.feature.stats

import androidx.compose.ui.graphics.vector.ImageVector
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent

/** One metric card of the Stats tab. */
internal data class StatsMetric(
    val value: String,
    val label: String,
    val icon: ImageVector,
    val supporting: String?,
    val accent: MeldeliaAccent,
)
