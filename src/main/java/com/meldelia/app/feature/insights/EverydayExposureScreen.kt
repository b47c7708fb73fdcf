/*
 * Shows a detail screen of everyday exposure statistics: a fixed header with a back action above a
 * scrolling list whose items depend on the UI state. The Loading and NotEnoughData states each add
 * one placeholder item. The Content state adds two cards built from one EverydayExposureSummary: a
 * headline card with the percentage and analyzed counts, then a breakdown card of four labelled
 * counts. Spacing comes from LocalMeldeliaDimensions and all text from formatted string resources.
 */
package com.meldelia.app.feature.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.meldelia.app.R
import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.ChildScreenHeader

@Composable
fun EverydayExposureScreen(
    state: EverydayExposureUiState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The dimensions are read here, in composable scope, because the LazyColumn builder lambda is
    // not composable. The spacing values are captured for the list padding and the gaps between
    // items.
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(id = R.string.everyday_exposure_title),
            onBack = onBack,
            subtitle = stringResource(id = R.string.everyday_exposure_detail_subtitle),
        )
        // The header sits outside the list, so it stays in place while only the list content
        // scrolls.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(dimensions.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
        ) {
            // Each state is mapped to list items. Content adds two items and the other two
            // branches add one item each.
            when (state) {
                EverydayExposureUiState.Loading -> item { everydayExposureLoadingPlaceholder() }
                EverydayExposureUiState.NotEnoughData -> item { everydayExposureNotEnoughDataPlaceholder() }
                is EverydayExposureUiState.Content -> exposureContent(state.summary)
            }
        }
    }
}

/**
 * This is a LazyListScope extension, not a composable, so it only registers items. Resource
 * lookups and theme reads happen inside each item lambda, when that item is composed.
 */
private fun LazyListScope.exposureContent(
    summary: EverydayExposureSummary,
) {
    item {
        MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Teal) {
            // The dimensions are read again because this lambda composes separately from
            // EverydayExposureScreen and cannot use its local.
            val dimensions = LocalMeldeliaDimensions.current
            Column(
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // The percentage is passed as a format argument. How it renders, for example with
                // or without decimals, depends on the placeholder in the resource string.
                Text(
                    text = stringResource(
                        id = R.string.everyday_exposure_summary,
                        summary.percentage,
                    ),
                    color = MeldeliaColors.textPrimary,
                    style = MeldeliaTextStyles.cardTitle,
                )
                Text(
                    text = stringResource(id = R.string.everyday_exposure_supporting),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
                // The two counts are passed positionally, analyzedCount first and recentEntryCount
                // second, so the resource's placeholders must follow that order.
                Text(
                    text = stringResource(
                        id = R.string.everyday_exposure_analyzed,
                        summary.analyzedCount,
                        summary.recentEntryCount,
                    ),
                    color = MeldeliaColors.textMuted,
                    style = MeldeliaTextStyles.caption,
                )
            }
        }
    }

    // The breakdown is its own list item, so the list puts an lg spacing gap between it and the
    // headline card.
    item { ExposureBreakdownCard(summary = summary) }
}

@Composable
private fun ExposureBreakdownCard(summary: EverydayExposureSummary) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Violet) {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(id = R.string.everyday_exposure_breakdown),
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.cardTitle,
            )
            // All four rows go through the same helper, and their order here is the order they
            // appear on screen.
            ExposureCount(
                labelResource = R.string.everyday_exposure_common_words,
                count = summary.commonWordCount,
            )
            ExposureCount(
                labelResource = R.string.everyday_exposure_high_opportunity,
                count = summary.highOpportunityCount,
            )
            ExposureCount(
                labelResource = R.string.everyday_exposure_semantic_relationships,
                count = summary.strongSemanticRelationshipCount,
            )
            ExposureCount(
                labelResource = R.string.everyday_exposure_familiar_witnesses,
                count = summary.familiarWitnessCount,
            )
        }
    }
}

@Composable
private fun ExposureCount(
    labelResource: Int,
    count: Int,
) {
    // The label is resolved first and then nested as the first argument of the shared count
    // template, with the count as the second. For example, the common words label and a count of
    // 12 fill one row.
    Text(
        text = stringResource(
            id = R.string.everyday_exposure_count,
            stringResource(id = labelResource),
            count,
        ),
        color = MeldeliaColors.textSecondary,
        style = MeldeliaTextStyles.body,
    )
}

/**
 * The placeholder content is delegated to loadingItem on
 * ComposableSingletonsEverydayExposureScreenKt, which receives this item scope as its argument.
 */
@Composable
private fun LazyItemScope.everydayExposureLoadingPlaceholder() = ComposableSingletonsEverydayExposureScreenKt.loadingItem(this)

/**
 * This works the same way as the loading placeholder, but through notEnoughDataItem.
 */
@Composable
private fun LazyItemScope.everydayExposureNotEnoughDataPlaceholder() = ComposableSingletonsEverydayExposureScreenKt.notEnoughDataItem(this)
