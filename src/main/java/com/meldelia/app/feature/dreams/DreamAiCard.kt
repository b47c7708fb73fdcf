/*
 * Shows the AI dream-interpretation card and the consent dialog that comes before a request is
 * sent, both driven by a DreamPatternsUiState. DreamAiCard picks one view in a fixed priority
 * order: interpretation loading, then load error, then analysis in progress, then the idle or
 * result view. It reports user intent upward through its callbacks, mostly onAction with
 * DreamInterpretationAction values. DreamAiConsentDialog shows the pending request from aiPreview
 * until onConfirm or onDismiss is called. The small Ai* helpers give every heading, body text and
 * finding the same styles and heading semantics.
 */
package com.meldelia.app.feature.dreams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.meldelia.app.R
import com.meldelia.app.core.analysis.dreams.DreamAiFailure
import com.meldelia.app.core.analysis.dreams.DreamAiFinding
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

/**
 * Stateless: each flag and result comes from state, and every button only calls a callback, so
 * what appears after an action depends on the state the caller supplies next.
 */
@Composable
internal fun DreamAiCard(
    state: DreamPatternsUiState,
    onAnalyze: () -> Unit,
    onCancel: () -> Unit,
    onAction: (DreamInterpretationAction) -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    val spacing = LocalMeldeliaDimensions.current.spacing
    MeldeliaCard(
        modifier = Modifier.fillMaxWidth(),
        accent = MeldeliaAccent.Violet,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.md)) {
            AiHeading(stringResource(R.string.dream_ai_title))
            // The branches are exclusive and checked in this order. If the interpretation is
            // loading while isAnalyzingAi is also true, only the loading text appears and the
            // cancel button is hidden.
            if (state.interpretation.isLoading) {
                AiBody(stringResource(R.string.dream_loading))
            } else if (state.interpretation.loadError) {
                AiBody(stringResource(R.string.dream_interpretation_load_error))
                TextButton(onClick = { onAction(DreamInterpretationAction.RetryLoad) }) {
                    Text(stringResource(R.string.dream_share_retry))
                }
            } else if (state.isAnalyzingAi) {
                // A polite live region lets screen readers announce the progress text without
                // interrupting what they are reading.
                Text(
                    stringResource(R.string.dream_ai_loading),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MeldeliaTextStyles.body,
                )
                // Cancel is offered only while an analysis runs. The analyze button below is not
                // shown in this branch, so a second request cannot be started from the card.
                TextButton(onClick = onCancel) { Text(stringResource(R.string.common_cancel)) }
            } else {
                // Copying to a local lets the compiler smart-cast result to non-null in the else
                // branch.
                val result = state.aiResult
                if (result == null) {
                    AiBody(stringResource(R.string.dream_ai_intro))
                } else {
                    Column(
                        modifier = Modifier.testTag("dream-ai-result"),
                        verticalArrangement = Arrangement.spacedBy(spacing.md),
                    ) {
                        AiBody(stringResource(R.string.dream_ai_interpretation_notice))
                        DreamRevisionPicker(state = state.interpretation, onAction = onAction)
                        // activeRevision can be null even when a result exists. Several parts
                        // below depend on it: the historical notice, the reflection-used block and
                        // whether saving is allowed.
                        val activeRevision = state.interpretation.activeRevision
                        // The revision was made from a narrative that no longer matches the entry's notes.
                        if (activeRevision != null &&
                            (activeRevision.request.narrative != state.snapshot?.dreams
                                ?.firstOrNull { it.entry.id == state.selectedEntryId }?.entry?.notes)
                        ) {
                            // The right side of the comparison becomes null when there is no
                            // snapshot or no dream whose id equals selectedEntryId. In that case
                            // the notice shows unless the narrative is also null.
                            AiBody(stringResource(R.string.dream_ai_historical))
                        }
                        Text(result.summary, style = MeldeliaTextStyles.body)
                        // DreamFitEditor is keyed by the list position, so the fit state in
                        // state.interpretation depends on the order of explainedThemes. Reordering
                        // the list would attach fit answers to different themes.
                        result.explainedThemes.forEachIndexed { index, theme ->
                            AiHeading(theme.title)
                            AiBody(stringResource(R.string.dream_evidence_quote, theme.quote))
                            AiLabeledText(R.string.dream_ai_stood_out, theme.whatStoodOut)
                            AiLabeledText(R.string.dream_ai_possible_reading, theme.possibleInterpretation)
                            AiLabeledText(R.string.dream_ai_why_fits, theme.whyItFits)
                            AiLabeledText(R.string.dream_ai_uncertain, theme.whatRemainsUncertain)
                            DreamFitEditor(
                                state = state.interpretation,
                                themeIndex = index,
                                onAction = onAction,
                            )
                        }
                        // This is a fallback for results without explained themes. The plain
                        // themes list is shown, then one fit editor per theme index. For example,
                        // with three themes, editors 0, 1 and 2 follow the findings. themeIndex
                        // therefore refers to whichever list is filled.
                        if (result.explainedThemes.isEmpty()) {
                            AiFindings(
                                title = stringResource(R.string.dream_ai_themes),
                                findings = result.themes,
                            )
                            result.themes.indices.forEach { index ->
                                DreamFitEditor(
                                    state = state.interpretation,
                                    themeIndex = index,
                                    onAction = onAction,
                                )
                            }
                        }
                        if (result.emotions.isNotEmpty()) {
                            AiFindings(
                                title = stringResource(R.string.dream_ai_emotions),
                                findings = result.emotions,
                            )
                        }
                        // Always composed when a result exists. This call does not check whether
                        // emotionalProgression is empty.
                        DreamEmotionalProgressionContent(
                            progression = result.emotionalProgression,
                        )
                        DreamComparisonContent(state = state, onOpenEntry = onOpenEntry)
                        // Shows the reflection stored in the active revision's request, which is
                        // the answer actually sent. It is not any answer currently being edited.
                        activeRevision?.request?.reflection?.let { reflection ->
                            AiHeading(stringResource(R.string.dream_ai_answer_used))
                            AiBody(reflection.question)
                            Text(reflection.answer, style = MeldeliaTextStyles.body)
                        }
                        (result.reflectionQuestion ?: result.reflectionQuestions.firstOrNull())?.let { question ->
                            DreamReflectionEditor(
                                state = state.interpretation,
                                prompt = question,
                                onAction = onAction,
                            )
                        }
                        // Saving needs a revision to save and no save already running. This also
                        // prevents a second tap while a save is in flight.
                        SecondaryButton(
                            text = stringResource(R.string.dream_ai_save_analysis),
                            onClick = { onAction(DreamInterpretationAction.SaveAnalysis) },
                            modifier = Modifier.testTag("dream-ai-save-analysis"),
                            enabled = !state.interpretation.isSaving && activeRevision != null,
                            fullWidth = true,
                        )
                        AiBody(stringResource(R.string.dream_ai_save_scope))
                        if (state.interpretation.analysisSaved) {
                            AiBody(stringResource(R.string.dream_ai_analysis_saved))
                        }
                        DreamInterpretationSaveError(state = state.interpretation)
                    }
                }
                // This sits outside the result block, so a failure message can appear under an
                // earlier result. The when is an expression, so it must map every DreamAiFailure
                // case to a string.
                state.aiFailure?.let {
                    Text(
                        stringResource(
                            when (it) {
                                DreamAiFailure.Unavailable -> R.string.dream_ai_unavailable
                                DreamAiFailure.Timeout -> R.string.dream_ai_timeout
                                DreamAiFailure.Quota -> R.string.dream_ai_quota
                                DreamAiFailure.InvalidResponse -> R.string.dream_ai_invalid_response
                                DreamAiFailure.Service -> R.string.dream_ai_service_error
                            },
                        ),
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        style = MeldeliaTextStyles.body,
                    )
                }
                // The label says "analyze" only when there is neither a result nor a failure. For
                // example, after a Timeout with no result it reads "analyze again". The button is
                // disabled during a save.
                SecondaryButton(
                    text = stringResource(
                        if (state.aiResult == null && state.aiFailure == null) {
                            R.string.dream_ai_analyze
                        } else {
                            R.string.dream_ai_analyze_again
                        },
                    ),
                    onClick = onAnalyze,
                    modifier = Modifier.testTag("dream-ai-analyze"),
                    enabled = !state.interpretation.isSaving,
                    fullWidth = true,
                )
            }
        }
    }
}

/**
 * Composes nothing while state.aiPreview is null, so clearing the preview in state closes the
 * dialog. Confirm, dismiss and the reflection toggle are passed to the caller.
 */
@Composable
internal fun DreamAiConsentDialog(
    state: DreamPatternsUiState,
    onIncludeReflection: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onAction: (DreamInterpretationAction) -> Unit,
) {
    val request = state.aiPreview ?: return
    val dimensions = LocalMeldeliaDimensions.current
    // Turning off the platform default width lets the card size itself: 94% of the window width
    // capped at editorMaxWidth, and 92% of the height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        MeldeliaCard(
            modifier = Modifier
                .widthIn(max = dimensions.editorMaxWidth)
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.92f)
                .testTag("dream-ai-consent"),
            color = MeldeliaColors.surfaceRaised,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
                AiHeading(stringResource(R.string.dream_ai_preview_title))
                // weight(1f) gives the scrolling column only the height left after the heading and
                // buttons. Send and cancel stay visible however long the narrative is.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                ) {
                    AiBody(stringResource(R.string.dream_ai_consent))
                    AiBody(stringResource(R.string.dream_ai_interpretation_notice))
                    // The checkbox shows only when a reflection may be included. Its value comes
                    // from aiIncludeReflection, and changes go out through onIncludeReflection.
                    // The request.reflection block below shows what will actually be sent.
                    if (state.aiCanIncludeReflection) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = state.aiIncludeReflection,
                                onCheckedChange = onIncludeReflection,
                                modifier = Modifier.testTag("dream-ai-reflection-toggle"),
                            )
                            Text(
                                stringResource(R.string.dream_ai_include_reflection),
                                modifier = Modifier.weight(1f),
                                style = MeldeliaTextStyles.body,
                            )
                        }
                    }
                    // Optional context is edited through onAction, the same action channel the
                    // card uses.
                    DreamOptionalContext(state = state, onAction = onAction)
                    AiHeading(stringResource(R.string.dream_ai_narrative))
                    // The narrative is shown exactly as it appears in the pending request, so the
                    // user sees the text that will be sent.
                    Text(
                        request.narrative,
                        modifier = Modifier.testTag("dream-ai-preview-narrative"),
                        style = MeldeliaTextStyles.body,
                    )
                    request.reflection?.let { answer ->
                        AiHeading(stringResource(R.string.dream_ai_answer_used))
                        AiBody(answer.question)
                        Text(answer.answer, style = MeldeliaTextStyles.body)
                    }
                    // The waking reflection appears only when the request carries one, and has its
                    // own test tag for checks on the preview.
                    request.wakingReflection?.let { reflection ->
                        AiHeading(stringResource(R.string.dream_journal_reflection_title))
                        Text(
                            text = reflection,
                            modifier = Modifier.testTag("dream-ai-preview-reflection"),
                            style = MeldeliaTextStyles.body,
                        )
                    }
                }
                PrimaryGradientButton(
                    text = stringResource(R.string.dream_ai_send),
                    onClick = onConfirm,
                    modifier = Modifier.testTag("dream-ai-send"),
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("dream-ai-cancel-preview"),
                ) { Text(stringResource(R.string.common_cancel)) }
            }
        }
    }
}

/**
 * Draws nothing, not even the heading, when findings is empty. Each finding shows its label
 * followed by its evidence wrapped in the quote string.
 */
@Composable
private fun AiFindings(title: String, findings: List<DreamAiFinding>) {
    if (findings.isEmpty()) return
    AiHeading(title)
    findings.forEach { finding ->
        Text(finding.label, style = MeldeliaTextStyles.label)
        AiBody(stringResource(R.string.dream_evidence_quote, finding.evidence))
    }
}

/**
 * The heading semantic lets screen-reader users jump between sections of the card and dialog.
 */
@Composable
internal fun AiHeading(text: String) {
    Text(
        text = text,
        color = MeldeliaColors.textPrimary,
        style = MeldeliaTextStyles.cardTitle,
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * Uses the secondary text colour and the supporting style, so notices and quotes read as less
 * prominent than headings and the summary.
 */
@Composable
internal fun AiBody(text: String) {
    Text(
        text = text,
        color = MeldeliaColors.textSecondary,
        style = MeldeliaTextStyles.supportingBody,
    )
}

/**
 * label is a string resource id that is resolved here. It is shown in label style, with the text
 * below it in body style.
 */
@Composable
internal fun AiLabeledText(label: Int, text: String) {
    Text(stringResource(label), style = MeldeliaTextStyles.label)
    AiBody(text)
}
