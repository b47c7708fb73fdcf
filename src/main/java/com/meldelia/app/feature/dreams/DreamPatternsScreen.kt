package com.meldelia.app.feature.dreams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.meldelia.app.R
import com.meldelia.app.core.analysis.dreams.DreamDecision
import com.meldelia.app.core.analysis.dreams.DreamFeature
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState

@Composable
internal fun DreamPatternsScreen(
    uiState: DreamPatternsUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSelectDream: (String?) -> Unit,
    onSetInterpretationDecision: (DreamFeature, DreamDecision?) -> Unit,
    onOpenEntry: (String) -> Unit,
    onEditEntry: (String) -> Unit,
    onMyEntries: () -> Unit,
    onPrepareAiAnalysis: () -> Unit,
    onSetAiIncludeReflection: (Boolean) -> Unit,
    onConfirmAiAnalysis: () -> Unit,
    onCloseAiPreview: () -> Unit,
    onCancelAiAnalysis: () -> Unit,
    onInterpretationAction: (DreamInterpretationAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val spacing = LocalMeldeliaDimensions.current.spacing
    val snapshot = uiState.snapshot
    val selected = snapshot?.dreams?.firstOrNull { it.entry.id == uiState.selectedEntryId }
    Column(modifier.fillMaxSize()) {
        ChildScreenHeader(title = stringResource(R.string.dream_patterns_title), onBack = onBack)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("dream-patterns-content"),
            contentPadding = PaddingValues(spacing.md),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
        ) {
            if (uiState.loadError) {
                item {
                    ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.dream_patterns_error_title),
                        body = stringResource(R.string.dream_patterns_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry,
                    )
                }
            } else if (uiState.isLoading || snapshot == null) {
                item { LoadingState(message = stringResource(R.string.dream_loading)) }
            } else if (selected == null) {
                // Patterns across all dreams, then the dreams to pick from.
                item { AiHeading(stringResource(R.string.dream_patterns_patterns)) }
                if (snapshot.patterns.isEmpty()) item { AiBody(stringResource(R.string.dream_patterns_empty)) }
                items(snapshot.patterns, key = { it.feature.storageKey }) { pattern ->
                    Text(
                        pluralStringResource(R.plurals.dream_patterns_pattern_count, pattern.count, stringResource(pattern.feature.labelResource()), pattern.count),
                        style = MeldeliaTextStyles.body,
                    )
                }
                if (snapshot.missingNarrativeEntryIds.isNotEmpty()) {
                    item { AiBody(pluralStringResource(R.plurals.dream_patterns_missing_narrative, snapshot.missingNarrativeEntryIds.size, snapshot.missingNarrativeEntryIds.size)) }
                }
                item { AiHeading(stringResource(R.string.dream_patterns_dreams)) }
                items(snapshot.dreams, key = { it.entry.id }) { dream ->
                    TextButton({ onSelectDream(dream.entry.id) }, Modifier.testTag("dream-select-${dream.entry.id}")) {
                        Text(dream.entry.triggerEvent)
                    }
                }
                item { TextButton(onMyEntries) { Text(stringResource(R.string.my_entries_title)) } }
            } else {
                val entryId = selected.entry.id
                item {
                    AiHeading(selected.entry.triggerEvent)
                    FlowRow {
                        TextButton({ onSelectDream(null) }, Modifier.testTag("dream-clear-selection")) { Text(stringResource(R.string.dream_patterns_all_dreams)) }
                        TextButton({ onOpenEntry(entryId) }) { Text(stringResource(R.string.dream_patterns_open_entry)) }
                        TextButton({ onEditEntry(entryId) }) { Text(stringResource(R.string.edit_entry_title)) }
                    }
                }
                if (selected.hasStaleCorrections) item { AiBody(stringResource(R.string.dream_patterns_stale_corrections)) }
                if (selected.findings.isEmpty()) item { AiBody(stringResource(R.string.dream_patterns_no_findings)) }
                items(selected.findings, key = { it.feature.storageKey }) { finding ->
                    Column {
                        Text(stringResource(finding.feature.labelResource()), style = MeldeliaTextStyles.label)
                        finding.evidence.forEach { AiBody(stringResource(R.string.dream_evidence_quote, it.excerpt)) }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing.sm)) {
                            listOf(DreamDecision.Confirm to R.string.dream_patterns_confirm, DreamDecision.Exclude to R.string.dream_patterns_exclude)
                                .forEach { (decision, label) ->
                                    // Tapping the chosen decision again undoes it.
                                    FilterChip(
                                        selected = finding.decision == decision,
                                        onClick = { onSetInterpretationDecision(finding.feature, decision.takeIf { finding.decision != it }) },
                                        label = { Text(stringResource(label)) },
                                        modifier = Modifier.testTag("dream-decision-${finding.feature.storageKey}-${decision.storageKey}"),
                                        enabled = !uiState.isSaving,
                                    )
                                }
                        }
                    }
                }
                uiState.saveError?.let { error ->
                    item {
                        Text(
                            stringResource(if (error == DreamSaveError.ContentChanged) R.string.dream_ai_save_changed else R.string.dream_ai_save_error),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                if (uiState.similarDreams.isNotEmpty()) item { AiHeading(stringResource(R.string.dream_patterns_similar)) }
                items(uiState.similarDreams, key = { "similar-${it.entryId}" }) { similarity ->
                    val title = snapshot.dreams.firstOrNull { it.entry.id == similarity.entryId }?.entry?.triggerEvent.orEmpty()
                    TextButton({ onSelectDream(similarity.entryId) }, Modifier.testTag("dream-similar-${similarity.entryId}")) {
                        Text(title + " · " + similarity.sharedFeatures.map { stringResource(it.labelResource()) }.joinToString())
                    }
                }
                item {
                    DreamAiCard(
                        state = uiState,
                        onAnalyze = onPrepareAiAnalysis,
                        onCancel = onCancelAiAnalysis,
                        onAction = onInterpretationAction,
                        onOpenEntry = onOpenEntry,
                    )
                }
                item { DreamTakeawayCard(uiState.interpretation, onInterpretationAction) }
                item { DreamAssociationsCard(uiState.interpretation, onInterpretationAction) }
            }
        }
    }
    DreamAiConsentDialog(
        state = uiState,
        onIncludeReflection = onSetAiIncludeReflection,
        onConfirm = onConfirmAiAnalysis,
        onDismiss = onCloseAiPreview,
        onAction = onInterpretationAction,
    )
}

internal fun DreamFeature.labelResource(): Int = when (this) {
    DreamFeature.Chased -> R.string.dream_feature_motif_chased
    DreamFeature.Flying -> R.string.dream_feature_motif_flying
    DreamFeature.Falling -> R.string.dream_feature_motif_falling
    DreamFeature.Lost -> R.string.dream_feature_motif_lost
    DreamFeature.School -> R.string.dream_feature_motif_school
    DreamFeature.MissedTransport -> R.string.dream_feature_motif_missed_transport
    DreamFeature.Trapped -> R.string.dream_feature_motif_trapped
    DreamFeature.TeethLoss -> R.string.dream_feature_motif_teeth_loss
    DreamFeature.Fear -> R.string.dream_feature_emotion_fear
    DreamFeature.Joy -> R.string.dream_feature_emotion_joy
    DreamFeature.Sadness -> R.string.dream_feature_emotion_sadness
    DreamFeature.Anger -> R.string.dream_feature_emotion_anger
    DreamFeature.Confusion -> R.string.dream_feature_emotion_confusion
    DreamFeature.Calm -> R.string.dream_feature_emotion_calm
}
