package com.meldelia.app.feature.home

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.MetricCard
import com.meldelia.app.feature.analysis.DeepScanDialog

@Composable
private fun DeepScanStateLabel(text: String) {
    Text(
        text = text,
        color = MeldeliaColors.textPrimary,
        style = MeldeliaTextStyles.supportingBody,
    )
}

/**
 * The when has no else branch, so adding a message value fails to compile until it gets a string
 * here.
 */
private fun HomeDeepScanMessage.stringResource(): Int = when (this) {
    HomeDeepScanMessage.PURCHASE_CANCELLED -> R.string.deep_scan_purchase_cancelled
    HomeDeepScanMessage.PURCHASE_UNAVAILABLE -> R.string.deep_scan_purchase_unavailable
    HomeDeepScanMessage.PURCHASE_FAILED -> R.string.deep_scan_purchase_failed
    HomeDeepScanMessage.RECONCILING_ALREADY_OWNED -> R.string.deep_scan_purchase_reconciling
    HomeDeepScanMessage.NEEDS_ENTRIES -> R.string.deep_scan_start_needs_entries
    HomeDeepScanMessage.NO_ENTITLEMENT -> R.string.deep_scan_start_no_entitlement
    HomeDeepScanMessage.START_FAILED -> R.string.deep_scan_start_failed
    HomeDeepScanMessage.RETRY_FAILED -> R.string.deep_scan_retry_failed
}

/**
 * Any state other than Content has no dialog, so this returns null.
 */
private fun HomeUiState.deepScanDialogOrNull(): DeepScanDialog? =
    (this as? HomeUiState.Content)?.deepScanDialog

@Composable
private fun HomeMetrics(summary: HomeSummary) {
    val dimensions = LocalMeldeliaDimensions.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        val metricGap = dimensions.spacing.sm
        // Subtracts the two gaps between three cards before splitting the width, e.g. 360dp wide
        // with 8dp gaps gives (360 - 16) / 3 ≈ 114.7dp per card.
        val metricColumnWidth = (maxWidth - metricGap * 2) / 3
        // Three equal columns only when the font is not enlarged and each column stays wide enough.
        val canFitThreeColumns = density.fontScale < 1.3f &&
            metricColumnWidth >= dimensions.homeMetricMinimumWidth
        if (canFitThreeColumns) {
            // IntrinsicSize.Min together with fillMaxHeight on each card stretches every card to
            // the tallest one's height.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                homeMetricItems(summary).forEach { item ->
                    MetricCard(
                        value = item.value,
                        label = item.label,
                        icon = item.icon,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        supporting = item.supporting,
                        accentColor = item.accent,
                    )
                }
            }
        } else {
            // Fallback: cards keep a fixed width and the row scrolls sideways, so large text or
            // narrow screens never squeeze the content.
            Row(
                Modifier
                    .height(IntrinsicSize.Min)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                homeMetricItems(summary).forEach { item ->
                    MetricCard(
                        value = item.value,
                        label = item.label,
                        icon = item.icon,
                        modifier = Modifier
                            .width(dimensions.compactMetricWidth)
                            .fillMaxHeight(),
                        supporting = item.supporting,
                        accentColor = item.accent,
                    )
                }
            }
        }
    }
}
