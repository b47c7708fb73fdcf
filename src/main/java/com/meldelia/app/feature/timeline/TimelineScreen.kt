/*
 * Draws the dream timeline as one centered lazy list: a fixed header (wordmark, page heading and
 * search button), then a body picked from TimelineUiState. The body is loading text, an error
 * panel with retry, an empty panel that invites a new entry, or date sections of entry rows. The
 * screen keeps no state of its own; each callback is handed to the control that fires it. Padding
 * and spacing come from LocalMeldeliaDimensions, and the horizontal padding also depends on the
 * measured width.
 */
package com.meldelia.app.feature.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.formatEntryDate

/**
 * Search and entry selection default to no-ops, so callers that omit them get buttons and rows
 * that do nothing when tapped.
 */
@Composable
fun TimelineScreen(
    uiState: TimelineUiState,
    onAdd: () -> Unit,
    onRetry: () -> Unit,
    onSearch: () -> Unit = {},
    onEntrySelected: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The when takes the first match, so the expanded check must stay first; a width that
        // reaches both breakpoints gets expanded padding, and anything below compactBreakpoint
        // gets compact padding.
        val screenPadding = when {
            maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
            maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
            else -> dimensions.compactScreenPadding
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn caps the list at homeTimelineMaxWidth before fillMaxWidth stretches it, so
            // on wide screens the list stops at that cap and the Box's TopCenter alignment centers
            // it.
            LazyColumn(
                modifier = Modifier
                    .widthIn(max = dimensions.homeTimelineMaxWidth)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = screenPadding, vertical = dimensions.spacing.xxl),
                verticalArrangement = Arrangement.Top,
            ) {
                // Each item carries a stable string key, and LazyColumn keys must be unique across
                // the whole list, so the fixed header items use literal keys.
                item(key = "timeline-brand") {
                    MeldeliaWordmark()
                }
                item(key = "timeline-brand-gap") {
                    Spacer(Modifier.height(dimensions.spacing.xxl))
                }
                item(key = "timeline-title") {
                    TimelinePageHeading()
                    SecondaryButton(
                        text = stringResource(R.string.dream_journal_search),
                        onClick = onSearch,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = dimensions.spacing.lg),
                        leadingIcon = {
                            Icon(
                                imageVector = ImageVector.vectorResource(R.drawable.ic_search),
                                contentDescription = null,
                            )
                        },
                    )
                }
                item(key = "timeline-content-gap") {
                    Spacer(Modifier.height(dimensions.spacing.xxl))
                }
                // Only the current state's branch emits body items, so a state change swaps just
                // those items while the header items keep their keys.
                when (uiState) {
                    TimelineUiState.Loading -> {
                        item(key = "timeline-loading") {
                            TimelineLoadingState()
                        }
                    }

                    TimelineUiState.Error -> {
                        item(key = "timeline-error") {
                            ErrorState(
                                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                                title = stringResource(R.string.entries_error_title),
                                body = stringResource(R.string.entries_error_body),
                                actionLabel = stringResource(R.string.retry),
                                onAction = onRetry,
                            )
                        }
                    }

                    is TimelineUiState.Content -> {
                        val sections = uiState.sections
                        // A Content state with no sections counts as empty, and its panel action
                        // reuses onAdd, the same callback as a new entry.
                        if (sections.isEmpty()) {
                            item(key = "timeline-empty") {
                                EmptyState(
                                    icon = ImageVector.vectorResource(R.drawable.ic_calendar),
                                    title = stringResource(R.string.timeline_empty_title),
                                    body = stringResource(R.string.timeline_empty_body),
                                    actionLabel = stringResource(R.string.navigation_new_entry),
                                    onAction = onAdd,
                                    accent = MeldeliaAccent.Blue,
                                )
                            }
                        } else {
                            // The section key comes from the section's first entry, so every
                            // section needs at least one entry, since first() throws on an empty
                            // list. Entry ids must also be unique across all sections, because
                            // they become raw item keys below and a repeated key makes LazyColumn
                            // throw.
                            sections.forEachIndexed { sectionIndex, section ->
                                item(key = "timeline-section-${section.entries.first().id}") {
                                    // Only sections after the first get top padding, because the
                                    // first already sits under the timeline-content-gap spacer;
                                    // padding it too would double the gap.
                                    TimelineSectionHeading(
                                        section = section,
                                        addTopSpacing = sectionIndex > 0,
                                    )
                                }
                                itemsIndexed(
                                    items = section.entries,
                                    key = { _, entry -> entry.id },
                                ) { _, entry ->
                                    TimelineRow(
                                        entry = entry,
                                        onClick = { onEntrySelected(entry.id) },
                                        modifier = Modifier.padding(bottom = dimensions.spacing.md),
                                        analyzedByGemini = entry.id in uiState.geminiAnalyzedEntryIds,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two stacked texts with xs spacing; only the title carries heading semantics, so accessibility
 * services can jump to it and skip the subtitle.
 */
@Composable
private fun TimelinePageHeading() {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
    ) {
        Text(
            text = stringResource(R.string.navigation_timeline),
            modifier = Modifier.semantics { heading() },
            style = MeldeliaTextStyles.screenTitle,
            color = MeldeliaColors.textPrimary,
        )
        Text(
            text = stringResource(R.string.timeline_subtitle),
            style = MeldeliaTextStyles.body,
            color = MeldeliaColors.textSecondary,
        )
    }
}

@Composable
private fun TimelineSectionHeading(
    section: TimelineSection,
    addTopSpacing: Boolean,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // The Context is read during composition because formatEntryDate needs it to turn the
    // section's localDate into display text.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = if (addTopSpacing) dimensions.spacing.xxl else 0.dp,
                bottom = dimensions.spacing.lg,
            ),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = formatEntryDate(context = context, localDate = section.localDate),
            modifier = Modifier.semantics { heading() },
            style = MeldeliaTextStyles.label,
            color = MeldeliaColors.textPrimary,
        )
        // With weight(1f), the divider takes whatever row width is left after the date text, so
        // the line stretches from the date to the end of the row.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = MeldeliaColors.divider,
        )
    }
}

/**
 * Loading shows only a secondary-styled line of text, not a progress indicator.
 */
@Composable
private fun TimelineLoadingState() {
    Text(
        text = stringResource(R.string.entries_loading),
        style = MeldeliaTextStyles.body,
        color = MeldeliaColors.textSecondary,
    )
}
