/*
 * Renders the detail view of one synchronicity entry, picking loading, missing, error or content
 * output from an `EntryDetailUiState`. The content layout splits in two on `isDreamJournalEntry`.
 * Dream entries get a narrative card, an optional reflection card and a rating. Other entries get
 * trigger and matching event cards, a source and time-gap card, everyday-context and
 * semantic-insight cards, and a notes card. Both layouts end with a shared metadata card for
 * location, people and tags. All user actions travel outward through callbacks that carry the
 * entry id, so this file holds no state of its own beyond scroll position.
 */
package com.meldelia.app.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceClassification
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceFactor
import com.meldelia.app.core.analysis.commonoccurrence.EntryCommonOccurrenceState
import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.analysis.semantic.ExposureOpportunity
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.analysis.semantic.SemanticFailure
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.dreamTitleFromNarrative
import com.meldelia.app.core.model.isDreamJournalEntry
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.core.ui.entryCardPresentation
import com.meldelia.app.core.ui.formatAnalysisTimestamp
import com.meldelia.app.core.ui.formatEntryTimestamp
import com.meldelia.app.core.ui.shouldShowSignificanceIndicator
import com.meldelia.app.core.ui.typeLabelResource
import com.meldelia.app.core.ui.SignificanceIndicator
import com.meldelia.app.core.ui.TagChip

/**
 * Shows a fixed header above a body that switches on `uiState`; each state's content is capped at
 * `editorMaxWidth` and centred at the top. The callbacks other than `onBack` and `onRetry` default
 * to no-ops, so a caller that leaves them out gets buttons that do nothing.
 */
@Composable
fun EntryDetailScreen(
    uiState: EntryDetailUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onRetrySemanticAnalysis: () -> Unit = {},
    onEdit: (String) -> Unit = {},
    onDreamAnalysis: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(stringResource(R.string.entry_detail_title), onBack)
        // `weight(1f)` gives the body all height left under the header. `BoxWithConstraints`
        // exposes `maxWidth`, which picks the window width class and from it the horizontal screen
        // padding.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPaddingFor(dimensions, windowWidthClass(dimensions, maxWidth))),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Exactly one branch renders per state; only `Content` carries data, and its
                // fields are passed through unchanged.
                when (uiState) {
                    EntryDetailUiState.Loading -> LoadingState(
                        message = stringResource(R.string.entry_detail_loading),
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )

                    EntryDetailUiState.Missing -> EmptyState(
                        icon = ImageVector.vectorResource(R.drawable.ic_info),
                        title = stringResource(R.string.entry_detail_missing_title),
                        body = stringResource(R.string.entry_detail_missing_body),
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )

                    // The error view borrows the entry-list error strings; its action calls
                    // `onRetry`, not the semantic retry.
                    EntryDetailUiState.Error -> ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.entries_error_title),
                        body = stringResource(R.string.entries_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry,
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )

                    is EntryDetailUiState.Content -> EntryDetailContent(
                        entry = uiState.entry,
                        everydayContext = uiState.everydayContext,
                        semanticAnalysis = uiState.semanticAnalysis,
                        onRetrySemanticAnalysis = onRetrySemanticAnalysis,
                        onEdit = onEdit,
                        onDreamAnalysis = onDreamAnalysis,
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                }
            }
        }
    }
}

/**
 * Scrolls internally, so the header above stays in place while long entries scroll. The semantic,
 * everyday-context and separate notes cards appear only in the non-dream branch; dream entries
 * show their notes inside the narrative card instead.
 */
@Composable
private fun EntryDetailContent(
    entry: SynchronicityEntry,
    everydayContext: EntryCommonOccurrenceState,
    semanticAnalysis: SemanticAnalysisRecord?,
    onRetrySemanticAnalysis: () -> Unit,
    onEdit: (String) -> Unit,
    onDreamAnalysis: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // `presentation` feeds the source value and time-gap text in the source card below; the dream
    // branch does not read it.
    val presentation = entryCardPresentation(entry)
    val formattedTime = formatEntryTimestamp(LocalContext.current, entry)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = dimensions.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
    ) {
        Text(
            text = formattedTime,
            style = MeldeliaTextStyles.label,
            color = MeldeliaColors.functionalBlue,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            // One edit action serves both kinds of entry; only its label changes, and both
            // variants pass `entry.id` to `onEdit`.
            SecondaryButton(
                text = stringResource(
                    if (entry.isDreamJournalEntry) {
                        R.string.dream_journal_edit
                    } else {
                        R.string.edit_entry_title
                    },
                ),
                onClick = { onEdit(entry.id) },
            )
            // The dream-analysis action exists only for dream entries, so `onDreamAnalysis` is
            // never invoked for other entries.
            if (entry.isDreamJournalEntry) {
                TextButton(onClick = { onDreamAnalysis(entry.id) }) {
                    Text(stringResource(R.string.dream_analysis_action))
                }
            }
        }
        if (entry.isDreamJournalEntry) {
            MeldeliaCard(
                modifier = Modifier.fillMaxWidth(),
                accent = MeldeliaAccent.Violet,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
                    // When the stored title matches what `dreamTitleFromNarrative` derives from
                    // the notes, a generic narrative heading is shown in its place. A title that
                    // differs from the derived one is shown as written.
                    val dreamTitle = if (entry.triggerEvent == dreamTitleFromNarrative(entry.notes.orEmpty())) {
                        stringResource(R.string.dream_journal_narrative_title)
                    } else {
                        entry.triggerEvent
                    }
                    Text(
                        text = dreamTitle,
                        style = MeldeliaTextStyles.sectionTitle,
                        color = MeldeliaColors.textPrimary,
                    )
                    Text(
                        text = entry.notes.orEmpty(),
                        style = MeldeliaTextStyles.body,
                        color = MeldeliaColors.textSecondary,
                    )
                }
            }
            // For dream entries `matchingEvent` holds the reflection text. `isNotBlank` also hides
            // the card when the text is only whitespace.
            if (entry.matchingEvent.isNotBlank()) {
                MeldeliaCard(
                    modifier = Modifier.fillMaxWidth(),
                    accent = MeldeliaAccent.Blue,
                ) {
                    Text(
                        text = stringResource(R.string.dream_journal_reflection_title),
                        style = MeldeliaTextStyles.cardTitle,
                        color = MeldeliaColors.textPrimary,
                    )
                    Text(
                        text = entry.matchingEvent,
                        style = MeldeliaTextStyles.body,
                        color = MeldeliaColors.textSecondary,
                    )
                }
            }
            // Unlike the non-dream layout, nothing is shown here when the indicator predicate is
            // false; there is no "not rated" fallback.
            if (entry.significance.shouldShowSignificanceIndicator()) {
                SignificanceIndicator(rating = entry.significance)
            }
        } else {
            EventDetailCard(
                label = stringResource(R.string.entry_trigger_label),
                event = entry.triggerEvent,
                type = entry.triggerCustomType ?: stringResource(typeLabelResource(entry.type)),
                accent = MeldeliaAccent.Violet,
                icon = ImageVector.vectorResource(R.drawable.ic_bolt),
            )
            EventDetailCard(
                label = stringResource(R.string.entry_matching_label),
                event = entry.matchingEvent,
                type = entry.matchingCustomType ?: stringResource(typeLabelResource(entry.matchingType)),
                accent = MeldeliaAccent.Blue,
                icon = ImageVector.vectorResource(R.drawable.ic_link),
            )
            MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Teal) {
                // Three cases follow. With a custom source, the label is `entry_detail_source` and
                // the value is `presentation.sourceLabel`. With no custom source and `source`
                // other than `Other`, the label is the legacy-source string and the value is still
                // `presentation.sourceLabel`. With no custom source and `source == Other`, the
                // label is `entry_detail_source` and the value is the "none" string.
                val hasCustomSource = entry.customSource != null
                val showLegacySource = !hasCustomSource &&
                    entry.source != SynchronicitySource.Other
                val sourceLabel = if (showLegacySource) {
                    R.string.entry_detail_legacy_source
                } else {
                    R.string.entry_detail_source
                }
                // This condition reduces to `customSource == null && source == Other`, the one
                // case with no source to show.
                val sourceValue = if (!hasCustomSource && !showLegacySource) {
                    stringResource(R.string.entry_witness_none)
                } else {
                    presentation.sourceLabel
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
                        Text(
                            text = stringResource(sourceLabel),
                            style = MeldeliaTextStyles.caption,
                            color = MeldeliaColors.textMuted,
                        )
                        Text(
                            text = sourceValue,
                            style = MeldeliaTextStyles.body,
                            color = MeldeliaColors.textPrimary,
                        )
                        // The time-gap text is always shown for non-dream entries; the wording of
                        // the gap comes from `presentation`.
                        Text(
                            text = stringResource(R.string.entry_time_gap_value, presentation.timeGapLabel),
                            style = MeldeliaTextStyles.supportingBody,
                            color = MeldeliaColors.textSecondary,
                        )
                    }
                    // When the rating does not qualify for the indicator, a "not rated" label
                    // keeps the right side of the row filled.
                    if (entry.significance.shouldShowSignificanceIndicator()) {
                        SignificanceIndicator(rating = entry.significance)
                    } else {
                        Text(
                            text = stringResource(R.string.significance_not_rated),
                            style = MeldeliaTextStyles.label,
                            color = MeldeliaColors.textMuted,
                        )
                    }
                }
            }

            // This call may render nothing at all; see the early return in `EverydayContextCard`.
            EverydayContextCard(everydayContext)
            // A null `semanticAnalysis` still renders the card, in its "not analyzed" state with a
            // retry action.
            SemanticInsightsCard(
                record = semanticAnalysis,
                onRetry = onRetrySemanticAnalysis,
            )

            // The card appears whenever notes is non-null, including an empty or blank string.
            entry.notes?.let {
                MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Rose) {
                    Text(
                        text = stringResource(R.string.new_entry_notes_title),
                        style = MeldeliaTextStyles.cardTitle,
                        color = MeldeliaColors.textPrimary,
                    )
                    Text(
                        text = it,
                        style = MeldeliaTextStyles.body,
                        color = MeldeliaColors.textSecondary,
                    )
                }
            }
        }

        // Drops a "dream" tag, matched case-insensitively, only on dream entries. Example: tags
        // ["Dream", "lucid"] on a dream entry leave ["lucid"], while the same tags on any other
        // entry stay as they are.
        val visibleTags = entry.tags.filterNot {
            entry.isDreamJournalEntry && it.equals("dream", ignoreCase = true)
        }
        // The metadata card is skipped only when all three are absent, which avoids an empty card.
        // Each field inside is then shown independently.
        if (visibleTags.isNotEmpty() || entry.location != null || entry.people.isNotEmpty()) {
            MeldeliaCard(modifier = Modifier.fillMaxWidth()) {
                entry.location?.let {
                    Text(
                        text = stringResource(R.string.entry_detail_location, it),
                        style = MeldeliaTextStyles.supportingBody,
                        color = MeldeliaColors.textSecondary,
                    )
                }
                if (entry.people.isNotEmpty()) {
                    Text(
                        text = stringResource(
                            R.string.entry_detail_people,
                            entry.people.joinToString(),
                        ),
                        style = MeldeliaTextStyles.supportingBody,
                        color = MeldeliaColors.textSecondary,
                    )
                }
                if (visibleTags.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
                        visibleTags.forEach { TagChip(text = it) }
                    }
                }
            }
        }
    }
}

/**
 * Shows the state of the entry's semantic analysis. Because the column is a polite live region,
 * accessibility services announce its text when the content changes, for example from pending to
 * complete.
 */
@Composable
private fun SemanticInsightsCard(record: SemanticAnalysisRecord?, onRetry: () -> Unit) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Violet) {
        Column(
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
        ) {
            Text(
                text = stringResource(R.string.semantic_insights_title),
                style = MeldeliaTextStyles.cardTitle,
                color = MeldeliaColors.textPrimary,
            )
            Text(
                text = stringResource(R.string.semantic_engine),
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.textMuted,
            )
            // Branch order matters. The null check comes first so `record` can be read as non-null
            // below. `COMPLETE` with provenance is tested before bare `COMPLETE`. Any status not
            // named here falls to the stale branch.
            when {
                record == null -> {
                    // A missing record offers the same retry callback as a failure, so `onRetry`
                    // must also be able to start a first analysis.
                    SemanticStatusText(R.string.semantic_insights_not_analyzed)
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.semantic_insights_retry)) }
                }

                // The pending branch offers no retry button, which avoids starting a second
                // request while one is outstanding.
                record.status == SemanticAnalysisStatus.PENDING ->
                    SemanticStatusText(R.string.semantic_insights_pending)

                // The provenance null check lets `record.provenance` be read directly in the lines
                // below.
                record.status == SemanticAnalysisStatus.COMPLETE && record.provenance != null -> {
                    SemanticStatusText(R.string.semantic_insights_complete)
                    Text(
                        text = stringResource(R.string.semantic_insights_model, record.provenance.model),
                        style = MeldeliaTextStyles.supportingBody,
                        color = MeldeliaColors.textSecondary,
                    )
                    Text(
                        text = stringResource(
                            R.string.semantic_insights_analyzed_at,
                            formatAnalysisTimestamp(LocalContext.current, record.provenance.analyzedAt),
                        ),
                        style = MeldeliaTextStyles.supportingBody,
                        color = MeldeliaColors.textSecondary,
                    )
                    // Metric and content are independent and optional. A complete record may show
                    // either group, both, or neither beyond the model and timestamp lines.
                    record.metric?.let { metric ->
                        Text(
                            text = stringResource(R.string.semantic_match_strength, metric.matchStrength),
                            style = MeldeliaTextStyles.label,
                            color = MeldeliaColors.functionalBlue,
                        )
                        Text(
                            text = stringResource(
                                R.string.semantic_expectedness,
                                stringResource(metric.expectedness.labelResource()),
                            ),
                            style = MeldeliaTextStyles.supportingBody,
                            color = MeldeliaColors.textSecondary,
                        )
                        Text(
                            text = stringResource(
                                R.string.semantic_exposure_opportunity,
                                stringResource(metric.exposureOpportunity.labelResource()),
                            ),
                            style = MeldeliaTextStyles.supportingBody,
                            color = MeldeliaColors.textSecondary,
                        )
                    }
                    record.content?.let { content ->
                        Text(
                            text = content.conciseExplanation,
                            style = MeldeliaTextStyles.supportingBody,
                            color = MeldeliaColors.textSecondary,
                        )
                        // The theme row is omitted when the list is empty, so no empty `FlowRow`
                        // takes up spacing.
                        if (content.canonicalThemes.isNotEmpty()) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                            ) {
                                content.canonicalThemes.forEach { theme ->
                                    TagChip(text = theme, accent = MeldeliaAccent.Violet)
                                }
                            }
                        }
                    }
                }

                // A record marked complete but without provenance is shown as failed. This branch
                // has no retry button, unlike the `FAILED` branch.
                record.status == SemanticAnalysisStatus.COMPLETE ->
                    SemanticStatusText(R.string.semantic_insights_failed)

                record.status == SemanticAnalysisStatus.FAILED -> {
                    // A null failure reason falls back to the generic failed text.
                    SemanticStatusText(record.failure?.semanticFailureLabelResource() ?: R.string.semantic_insights_failed)
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.semantic_insights_retry)) }
                }

                record.status == SemanticAnalysisStatus.UNAVAILABLE -> {
                    SemanticStatusText(R.string.semantic_insights_unavailable)
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.semantic_insights_retry)) }
                }

                else -> {
                    // Every status not matched above lands here and gets the stale message with a
                    // rerun label in place of retry.
                    SemanticStatusText(R.string.semantic_insights_stale)
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.semantic_insights_rerun)) }
                }
            }
        }
    }
}

/**
 * Shared formatting for the one-line status messages, so they all look the same across branches.
 */
@Composable
private fun SemanticStatusText(resource: Int) {
    Text(
        text = stringResource(resource),
        style = MeldeliaTextStyles.supportingBody,
        color = MeldeliaColors.textSecondary,
    )
}

/**
 * Maps each failure reason to its message. `SERVICE_UNAVAILABLE` reuses the text of the
 * `UNAVAILABLE` status, and `SERVICE_FAILURE` reuses the generic failed text. With no `else`, a
 * new enum constant stops compilation here until it is mapped.
 */
private fun SemanticFailure.semanticFailureLabelResource(): Int = when (this) {
    SemanticFailure.SERVICE_UNAVAILABLE -> R.string.semantic_insights_unavailable
    SemanticFailure.TIMEOUT -> R.string.semantic_insights_timeout
    SemanticFailure.QUOTA -> R.string.semantic_insights_quota
    SemanticFailure.INVALID_RESPONSE -> R.string.semantic_insights_invalid
    SemanticFailure.SERVICE_FAILURE -> R.string.semantic_insights_failed
}

/**
 * Exhaustive mapping with no `else`; adding an `Expectedness` value requires a string here.
 */
private fun Expectedness.labelResource(): Int = when (this) {
    Expectedness.VERY_EXPECTED -> R.string.semantic_expectedness_very_expected
    Expectedness.EXPECTED -> R.string.semantic_expectedness_expected
    Expectedness.MODERATELY_UNUSUAL -> R.string.semantic_expectedness_moderately_unusual
    Expectedness.UNUSUAL -> R.string.semantic_expectedness_unusual
    Expectedness.HIGHLY_UNUSUAL -> R.string.semantic_expectedness_highly_unusual
}

/**
 * Exhaustive mapping with no `else`; adding an `ExposureOpportunity` value requires a string here.
 */
private fun ExposureOpportunity.labelResource(): Int = when (this) {
    ExposureOpportunity.LOW -> R.string.semantic_exposure_low
    ExposureOpportunity.MODERATE -> R.string.semantic_exposure_moderate
    ExposureOpportunity.HIGH -> R.string.semantic_exposure_high
    ExposureOpportunity.VERY_HIGH -> R.string.semantic_exposure_very_high
}

/**
 * Shows how common the entry's coincidence is likely to be in everyday life. `Unavailable` and
 * `Error` return before any card is drawn, so those states leave no trace on screen.
 */
@Composable
private fun EverydayContextCard(state: EntryCommonOccurrenceState) {
    if (state == EntryCommonOccurrenceState.Unavailable || state is EntryCommonOccurrenceState.Error) {
        return
    }
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Blue) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = stringResource(R.string.everyday_context_title),
                style = MeldeliaTextStyles.cardTitle,
                color = MeldeliaColors.textPrimary,
            )
            when (state) {
                // The title stays visible during loading, so the card keeps its place while the
                // result arrives.
                EntryCommonOccurrenceState.Loading -> Text(
                    text = stringResource(R.string.everyday_context_loading),
                    style = MeldeliaTextStyles.supportingBody,
                    color = MeldeliaColors.textSecondary,
                )

                is EntryCommonOccurrenceState.Content -> {
                    // Which caption appears depends on `usedSemanticModel`. Only the semantic path
                    // shows model version and analysis time. The model version line is skipped
                    // when it is null.
                    if (state.result.usedSemanticModel) {
                        Text(
                            text = stringResource(R.string.everyday_context_engine_gemini),
                            style = MeldeliaTextStyles.caption,
                            color = MeldeliaColors.textMuted,
                        )
                        state.result.modelVersion?.let { modelVersion ->
                            Text(
                                text = stringResource(R.string.semantic_insights_model, modelVersion),
                                style = MeldeliaTextStyles.caption,
                                color = MeldeliaColors.textMuted,
                            )
                        }
                        Text(
                            text = stringResource(
                                R.string.semantic_insights_analyzed_at,
                                formatAnalysisTimestamp(LocalContext.current, state.result.analyzedAt),
                            ),
                            style = MeldeliaTextStyles.caption,
                            color = MeldeliaColors.textMuted,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.everyday_context_engine),
                            style = MeldeliaTextStyles.caption,
                            color = MeldeliaColors.textMuted,
                        )
                    }
                    // The classification is always shown for a result, whichever engine produced
                    // it.
                    Text(
                        text = stringResource(state.result.classification.labelResource()),
                        style = MeldeliaTextStyles.label,
                        color = MeldeliaColors.functionalBlue,
                    )
                    Text(
                        text = state.result.explanation,
                        style = MeldeliaTextStyles.supportingBody,
                        color = MeldeliaColors.textSecondary,
                    )
                    // Factor chips appear only when there is at least one factor; each factor
                    // becomes one chip in list order.
                    if (state.result.factors.isNotEmpty()) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                        ) {
                            state.result.factors.forEach { factor ->
                                TagChip(
                                    text = stringResource(factor.labelResource()),
                                    accent = MeldeliaAccent.Blue,
                                )
                            }
                        }
                    }
                }

                // These states are listed so the `when` covers every state. The early return above
                // means they never reach this point.
                EntryCommonOccurrenceState.Unavailable,
                is EntryCommonOccurrenceState.Error,
                -> Unit
            }
        }
    }
}

/**
 * Exhaustive mapping with no `else`; adding a classification value requires a string here.
 */
private fun CommonOccurrenceClassification.labelResource(): Int = when (this) {
    CommonOccurrenceClassification.VERY_HIGH -> R.string.everyday_context_very_high
    CommonOccurrenceClassification.HIGH -> R.string.everyday_context_high
    CommonOccurrenceClassification.MODERATE -> R.string.everyday_context_moderate
    CommonOccurrenceClassification.LIMITED -> R.string.everyday_context_limited
    CommonOccurrenceClassification.INSUFFICIENT_CONTEXT -> R.string.everyday_context_insufficient
}

/**
 * Exhaustive mapping with no `else`; adding a factor value requires a string here.
 */
private fun CommonOccurrenceFactor.labelResource(): Int = when (this) {
    CommonOccurrenceFactor.COMMON_WORD -> R.string.everyday_context_factor_common_word
    CommonOccurrenceFactor.FREQUENT_OPPORTUNITY -> R.string.everyday_context_factor_frequent_opportunity
    CommonOccurrenceFactor.STRONG_NATURAL_ASSOCIATION -> R.string.everyday_context_factor_natural_association
    CommonOccurrenceFactor.FAMILIAR_WITNESS -> R.string.everyday_context_factor_familiar_witness
}

/**
 * Lays out an icon beside three lines: label, event text and type. The icon's content description
 * is null, so screen readers skip it and read only the texts. The icon and the label share the
 * colour chosen for `accent`.
 */
@Composable
private fun EventDetailCard(
    label: String,
    event: String,
    type: String,
    accent: MeldeliaAccent,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = accent) {
        Row(horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md), verticalAlignment = Alignment.Top) {
            Icon(imageVector = icon, contentDescription = null, tint = accentColor(accent))
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
                Text(label, style = MeldeliaTextStyles.label, color = accentColor(accent))
                Text(event, style = MeldeliaTextStyles.cardTitle, color = MeldeliaColors.textPrimary)
                Text(type, style = MeldeliaTextStyles.caption, color = MeldeliaColors.textSecondary)
            }
        }
    }
}

/**
 * Turns an accent into the colour used for icons and labels. `Violet` maps to `primaryLight`, not
 * a functional colour. The `when` has no `else`, so a new accent needs a colour here before the
 * code compiles.
 */
private fun accentColor(accent: MeldeliaAccent): Color = when (accent) {
    MeldeliaAccent.Violet -> MeldeliaColors.primaryLight
    MeldeliaAccent.Blue -> MeldeliaColors.functionalBlue
    MeldeliaAccent.Teal -> MeldeliaColors.functionalTeal
    MeldeliaAccent.Rose -> MeldeliaColors.functionalRose
    MeldeliaAccent.Amber -> MeldeliaColors.functionalAmber
}
