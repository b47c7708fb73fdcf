/*
 * Renders the AI dream-interpretation sections: the emotional progression, the comparison with
 * earlier dreams, and the optional context the user picks before sending. DreamOptionalContext
 * reads the pending preview draft and sends ApproveDream and IncludeAssociation actions through
 * onAction, so every checkbox state comes from the draft rather than local state.
 * DreamComparisonContent later reads the active revision's request and result, and checks each
 * shared earlier dream against the current snapshot. Both sections format entry dates through
 * formatComparisonDate.
 */
package com.meldelia.app.feature.dreams

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

import com.meldelia.app.R
import com.meldelia.app.core.analysis.dreams.DreamComparisonCandidate
import com.meldelia.app.core.analysis.dreams.DreamComparisonFinding
import com.meldelia.app.core.analysis.dreams.DreamEmotionalProgression
import com.meldelia.app.core.analysis.dreams.DreamFeelingBasis
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Each of the two sections is skipped entirely when its list is empty, so no heading appears
 * without items beneath it.
 */
@Composable
internal fun DreamEmotionalProgressionContent(progression: DreamEmotionalProgression) {
    if (progression.steps.isNotEmpty()) {
        AiHeading(stringResource(R.string.dream_ai_emotional_progression))
        // Feelings are joined in step order, so steps "fear" then "relief" render as "fear →
        // relief", before the per-step details below.
        Text(
            text = progression.steps.joinToString(" → ") { it.feeling },
            modifier = Modifier.testTag("dream-emotional-sequence"),
            style = MeldeliaTextStyles.body,
        )
        // Only DreamFeelingBasis.Explicit uses the explicit label; any other basis falls back to
        // the inferred wording.
        progression.steps.forEach { step ->
            Text(
                text = stringResource(
                    if (step.basis == DreamFeelingBasis.Explicit) R.string.dream_ai_explicit_feeling
                    else R.string.dream_ai_inferred_feeling,
                    step.feeling,
                ),
                style = MeldeliaTextStyles.label,
            )
            AiBody(step.situation)
            AiBody(stringResource(R.string.dream_evidence_quote, step.quote))
        }
    }
    if (progression.wakingFeelings.isNotEmpty()) {
        AiHeading(stringResource(R.string.dream_ai_waking_feelings))
        progression.wakingFeelings.forEach { feeling ->
            Text(feeling.label, style = MeldeliaTextStyles.label)
            AiBody(stringResource(R.string.dream_evidence_quote, feeling.quote))
        }
    }
}
/**
 * Shows nothing unless there is an active revision whose request approved at least one dream. What
 * it shows comes from the approved dreams in that request, not from the current draft.
 */
@Composable
internal fun DreamComparisonContent(
    state: DreamPatternsUiState,
    onOpenEntry: (String) -> Unit,
) {
    val revision = state.interpretation.activeRevision ?: return
    if (revision.request.approvedDreams.isEmpty()) return
    AiHeading(stringResource(R.string.dream_ai_comparison))
    AiBody(stringResource(R.string.dream_ai_comparison_notice))
    // Each count is labelled by its feature and includes the current dream in its total.
    state.interpretation.comparisonCounts.forEach { count ->
        AiBody(
            stringResource(
                R.string.dream_ai_local_count,
                stringResource(count.feature.labelResource()),
                count.countIncludingCurrent,
            ),
        )
    }
    revision.request.approvedDreams.forEach { dream ->
        AiHeading(
            stringResource(R.string.dream_ai_prior_title, dream.ref, dream.title),
        )
        AiBody(formatComparisonDate(dream))
        AiBody(stringResource(R.string.dream_evidence_quote, dream.excerpt))
        dream.sharedPassages.forEach { passage ->
            Text(
                text = stringResource(passage.feature.labelResource()),
                style = MeldeliaTextStyles.label,
            )
            AiBody(stringResource(R.string.dream_ai_current_passage, passage.currentQuote))
            AiBody(stringResource(R.string.dream_ai_prior_passage, passage.priorQuote))
        }
        // The earlier entry is matched by id in the current snapshot; a null snapshot or a missing
        // id leaves current null.
        val current = state.snapshot?.dreams?.firstOrNull { dreamItem ->
            dreamItem.entry.id == dream.entryId
        }
        // The prior entry was edited or removed since it was shared.
        if (current == null || current.contentFingerprint != dream.contentFingerprint) {
            AiBody(stringResource(R.string.dream_ai_prior_historical))
        }
        // The link is disabled only when the entry is missing from the snapshot. An edited entry
        // still has a non-null match, so it stays openable while also showing the historical note.
        TextButton(
            onClick = { onOpenEntry(dream.entryId) },
            modifier = Modifier.testTag("dream-comparison-link-${dream.ref}"),
            enabled = current != null,
        ) { Text(stringResource(R.string.dream_ai_open_prior)) }
    }
    // Similarities and differences appear only when the result carries a comparison. An empty list
    // in either one shows the no-evidence text instead of findings.
    revision.result.comparison?.let { comparison ->
        AiHeading(stringResource(R.string.dream_ai_similarities))
        ComparisonFindings(comparison.similarities)
        AiHeading(stringResource(R.string.dream_ai_differences))
        ComparisonFindings(comparison.differences)
    }
}

/**
 * Each finding shows its text, the quote from the current dream, and the earlier quote tagged with
 * priorRef. The same ref appears in the earlier-dream headings above, which lets the reader match
 * them.
 */
@Composable
private fun ComparisonFindings(findings: List<DreamComparisonFinding>) {
    if (findings.isEmpty()) AiBody(stringResource(R.string.dream_ai_no_comparison_evidence))
    findings.forEach { finding ->
        Text(finding.text, style = MeldeliaTextStyles.body)
        AiBody(stringResource(R.string.dream_ai_current_passage, finding.currentQuote))
        AiBody(
            stringResource(
                R.string.dream_ai_ref_passage,
                finding.priorRef,
                finding.priorQuote,
            ),
        )
    }
}
/**
 * Renders only while a preview draft exists. Toggles do not change anything here directly; they go
 * out through onAction and come back as a new draft.
 */
@Composable
internal fun DreamOptionalContext(
    state: DreamPatternsUiState,
    onAction: (DreamInterpretationAction) -> Unit,
) {
    val draft = state.aiPreview ?: return
    AiHeading(stringResource(R.string.dream_ai_compare_earlier))
    AiBody(stringResource(R.string.dream_ai_comparison_approval))
    if (state.interpretation.candidates.isEmpty()) {
        AiBody(stringResource(R.string.dream_ai_no_candidates))
    }
    // A candidate is checked when its ref appears among the draft's approved dreams; toggling
    // sends ApproveDream with that ref and the new value.
    state.interpretation.candidates.forEach { candidate ->
        AiCheckboxRow(
            checked = candidate.ref in draft.approvedDreams.map { it.ref },
            label = stringResource(R.string.dream_ai_approve_excerpt, candidate.ref),
            tag = "dream-approve-${candidate.ref}",
            onChange = { onAction(DreamInterpretationAction.ApproveDream(candidate.ref, it)) },
        )
        Text(candidate.title, style = MeldeliaTextStyles.label)
        AiBody(formatComparisonDate(candidate))
        AiBody(stringResource(R.string.dream_evidence_quote, candidate.excerpt))
    }

    if (state.interpretation.associations.isNotEmpty()) {
        AiHeading(stringResource(R.string.dream_ai_associations))
        AiBody(stringResource(R.string.dream_ai_association_share_notice))
        state.interpretation.associations.forEach { association ->
            val included = association.id in draft.personalAssociations.map { it.id }
            // For example, with five associations included, the unchecked rows are disabled while
            // the checked rows stay enabled so they can still be removed.
            AiCheckboxRow(
                checked = included,
                label = association.subject,
                tag = "dream-include-association-${association.id}",
                // Further associations can only be added while fewer than five are included.
                enabled = included || draft.personalAssociations.size < 5,
                onChange = { onAction(DreamInterpretationAction.IncludeAssociation(association.id, it)) },
            )
            Text(association.association, style = MeldeliaTextStyles.body)
        }
    }
}

/**
 * The whole row is toggleable with a checkbox role. The Checkbox gets a null onCheckedChange, so a
 * tap is handled once, by the row, and the box only mirrors checked and enabled.
 */
@Composable
private fun AiCheckboxRow(
    checked: Boolean,
    label: String,
    tag: String,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Checkbox,
            onValueChange = onChange,
        ).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        // The label takes the row width left over after the checkbox.
        Text(label, modifier = Modifier.weight(1f), style = MeldeliaTextStyles.body)
    }
}

/**
 * Converts the epoch millis in the entry's own recorded zone rather than the device zone, so the
 * shown day matches where the dream was logged. The day is then formatted in the default locale's
 * medium date style. ZoneId.of throws if eventZoneId is not a valid zone id.
 */
private fun formatComparisonDate(candidate: DreamComparisonCandidate): String = DateTimeFormatter
    .ofLocalizedDate(FormatStyle.MEDIUM)
    .withLocale(Locale.getDefault())
    .format(
        Instant.ofEpochMilli(candidate.eventAtEpochMillis)
            .atZone(ZoneId.of(candidate.eventZoneId)),
    )
