/*
 * Compose editors for the dream interpretation screen. They cover fit chips and a correction per
 * theme, a reflection answer with refine, the takeaway and associations cards, a shared text field
 * with a character counter, the save error text and a revision picker. Each one reads
 * DreamInterpretationUiState and reports user input only through the onAction callback, so the
 * caller owns all data. The associations card's expanded flag is the one piece of local state.
 * Most controls are disabled while state.isSaving is true, so a save in progress cannot be changed
 * from these editors.
 */
package com.meldelia.app.feature.dreams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.analysis.dreams.DreamInterpretationFit
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

@Composable
fun DreamFitEditor(
    state: DreamInterpretationUiState,
    themeIndex: Int,
    onAction: (DreamInterpretationAction) -> Unit,
) {
    // Feedback must match both the active revision and this theme index, so feedback given on
    // another revision is not shown. When nothing matches, feedback is null, no chip is selected
    // and the correction field is empty.
    val feedback =
        state.notes.feedback.firstOrNull { it.analysisId == state.activeRevisionId && it.themeIndex == themeIndex }
    AiHeading(stringResource(R.string.dream_ai_your_response))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(LocalMeldeliaDimensions.current.spacing.sm)) {
        // One chip is drawn per enum entry, in declaration order. The label `when` is an
        // exhaustive expression, so adding a DreamInterpretationFit entry will not compile until
        // it gets a string here.
        DreamInterpretationFit.entries.forEach { fit ->
            FilterChip(
                selected = feedback?.fit == fit,
                // Tapping the already selected fit clears it
                onClick = { onAction(DreamInterpretationAction.Fit(themeIndex, if (feedback?.fit == fit) null else fit)) },
                modifier = Modifier.testTag("dream-fit-$themeIndex-${fit.storageKey}"),
                enabled = !state.isSaving,
                label = {
                    Text(
                        stringResource(
                            when (fit) {
                                DreamInterpretationFit.Fits -> R.string.dream_ai_fits
                                DreamInterpretationFit.PartlyFits -> R.string.dream_ai_partly_fits
                                DreamInterpretationFit.DoesNotFit -> R.string.dream_ai_does_not_fit
                            },
                        ),
                    )
                },
            )
        }
    }
    // The correction is stored inside the same feedback entry, so Correction carries themeIndex to
    // target the right theme.
    DreamUserField(
        feedback?.correction.orEmpty(),
        R.string.dream_ai_correction,
        !state.isSaving,
        "dream-correction-$themeIndex",
        onChange = { onAction(DreamInterpretationAction.Correction(themeIndex, it)) },
    )
}

@Composable
fun DreamReflectionEditor(
    state: DreamInterpretationUiState,
    prompt: String,
    onAction: (DreamInterpretationAction) -> Unit,
) {
    AiHeading(stringResource(R.string.dream_ai_reflection_question))
    Text(prompt, style = MeldeliaTextStyles.body)
    // The stored answer is shown only if its question equals the current prompt. If the prompt
    // changes from "A" to "B", a saved answer to "A" is hidden and the field starts empty.
    val answer = state.activeReflection?.takeIf { it.question == prompt }?.answer.orEmpty()
    DreamUserField(answer, R.string.dream_ai_your_answer, !state.isSaving, "dream-reflection-answer", onChange = {
        onAction(DreamInterpretationAction.Answer(it))
    })
    // Refining needs a non-blank answer, no save in progress and an active revision to refine
    // from.
    SecondaryButton(
        stringResource(R.string.dream_ai_refine),
        { onAction(DreamInterpretationAction.Refine) },
        modifier = Modifier.testTag("dream-ai-refine"),
        enabled = answer.isNotBlank() && !state.isSaving && state.activeRevision != null,
        fullWidth = true,
    )
}

@Composable
fun DreamTakeawayCard(
    state: DreamInterpretationUiState,
    onAction: (DreamInterpretationAction) -> Unit,
) {
    MeldeliaCard(Modifier.fillMaxWidth(), accent = MeldeliaAccent.Teal) {
        Column(verticalArrangement = Arrangement.spacedBy(LocalMeldeliaDimensions.current.spacing.md)) {
            AiHeading(stringResource(R.string.dream_ai_my_takeaway))
            AiBody(stringResource(R.string.dream_ai_takeaway_notice))
            // Unlike the other editors, the takeaway controls also lock while loading or after a
            // load error, so an unloaded takeaway cannot be edited or saved over.
            DreamUserField(
                state.notes.takeaway,
                R.string.dream_ai_my_takeaway,
                !state.isSaving && !state.isLoading && !state.loadError,
                "dream-takeaway",
                onChange = { onAction(DreamInterpretationAction.Takeaway(it)) },
            )
            SecondaryButton(
                stringResource(R.string.dream_ai_save_takeaway),
                { onAction(DreamInterpretationAction.SaveTakeaway) },
                modifier = Modifier.testTag("dream-save-takeaway"),
                enabled = !state.isSaving && !state.isLoading && !state.loadError,
                fullWidth = true,
            )
            // The confirmation depends only on state.takeawaySaved. Clearing it is left to whoever
            // updates the state.
            if (state.takeawaySaved) AiBody(stringResource(R.string.dream_ai_takeaway_saved))
            // The shared save error also appears here, so the same saveError can show in this card
            // and in the associations card at once.
            DreamInterpretationSaveError(state)
        }
    }
}

@Composable
fun DreamAssociationsCard(
    state: DreamInterpretationUiState,
    onAction: (DreamInterpretationAction) -> Unit,
) {
    // rememberSaveable keeps the expanded flag across configuration changes. The card starts
    // collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    MeldeliaCard(Modifier.fillMaxWidth(), accent = MeldeliaAccent.Teal) {
        Column(verticalArrangement = Arrangement.spacedBy(LocalMeldeliaDimensions.current.spacing.md)) {
            AiHeading(stringResource(R.string.dream_ai_associations))
            AiBody(stringResource(R.string.dream_ai_association_notice))
            TextButton(
                { expanded = !expanded },
                Modifier.testTag("dream-manage-associations"),
                enabled = true,
            ) { Text(stringResource(if (expanded) R.string.dream_ai_hide_associations else R.string.dream_ai_manage_associations)) }
            if (expanded) {
                // The load error and its retry button sit above the list. Whatever
                // state.associations still holds is drawn below them.
                if (state.associationsError) {
                    AiBody(stringResource(R.string.dream_interpretation_load_error))
                    TextButton(
                        { onAction(DreamInterpretationAction.RetryAssociations) },
                        enabled = true,
                    ) { Text(stringResource(R.string.dream_interpretation_retry)) }
                }
                state.associations.forEach { association ->
                    AiHeading(association.subject)
                    Text(association.association, style = MeldeliaTextStyles.body)
                    Column {
                        // Edit and delete send only the association id, and each button label
                        // includes the subject so screen readers can tell rows apart.
                        TextButton({ onAction(DreamInterpretationAction.EditAssociation(association.id)) }, enabled = !state.isSaving) { Text(stringResource(R.string.dream_ai_edit_association, association.subject)) }
                        TextButton({ onAction(DreamInterpretationAction.DeleteAssociation(association.id)) }, enabled = !state.isSaving) { Text(stringResource(R.string.dream_ai_delete_association, association.subject)) }
                    }
                }
                // The 80 and 500 limits are passed to DreamUserField, where they feed the counter
                // text.
                DreamUserField(state.associationSubject, R.string.dream_ai_association_subject, !state.isSaving, "dream-association-subject", onChange = { onAction(DreamInterpretationAction.AssociationSubject(it)) }, limit = 80)
                DreamUserField(state.associationText, R.string.dream_ai_association_text, !state.isSaving, "dream-association-text", onChange = { onAction(DreamInterpretationAction.AssociationText(it)) }, limit = 500)
                // Saving needs both subject and text to be non-blank. Whitespace-only input keeps
                // the button disabled.
                SecondaryButton(stringResource(R.string.dream_ai_save_association), { onAction(DreamInterpretationAction.SaveAssociation) }, modifier = Modifier.testTag("dream-save-association"), enabled = !state.isSaving && state.associationSubject.isNotBlank() && state.associationText.isNotBlank(), fullWidth = true)
                // Cancel appears only while an existing association is being edited, which is when
                // associationId is non-null.
                if (state.associationId != null) TextButton({ onAction(DreamInterpretationAction.CancelAssociationEdit) }, enabled = true) { Text(stringResource(R.string.cancel)) }
                DreamInterpretationSaveError(state)
            }
        }
    }
}

@Composable
fun DreamUserField(
    value: String,
    label: Int,
    enabled: Boolean,
    tag: String,
    onChange: (String) -> Unit,
    limit: Int = 2_000,
) {
    // The counter counts Unicode code points, not UTF-16 chars. For "a😀", length is 3 but the
    // count shown is 2, out of the given limit, which defaults to 2 000.
    OutlinedTextField(
        value,
        onChange,
        Modifier
            .fillMaxWidth()
            .testTag(tag),
        enabled = enabled,
        label = { Text(stringResource(label)) },
        supportingText = { Text(stringResource(R.string.dream_ai_text_limit, value.codePointCount(0, value.length), limit)) },
        minLines = 2,
    )
}

@Composable
fun DreamInterpretationSaveError(state: DreamInterpretationUiState) {
    // A null saveError shows nothing. ContentChanged gets its own message, and every other error
    // shows the generic one. The polite live region lets accessibility services announce the error
    // without interrupting.
    state.saveError?.let {
        Text(
            stringResource(if (it == DreamSaveError.ContentChanged) R.string.dream_ai_save_changed else R.string.dream_ai_save_error),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

@Composable
fun DreamRevisionPicker(
    state: DreamInterpretationUiState,
    onAction: (DreamInterpretationAction) -> Unit,
) {
    // With zero or one revision there is nothing to pick, so no heading or chips are drawn.
    if (state.revisions.size <= 1) return
    AiHeading(stringResource(R.string.dream_ai_history))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(LocalMeldeliaDimensions.current.spacing.sm)) {
        // The number shown is the position in state.revisions plus one, not an id. Revisions with
        // no refinedFromId use the plain version label, and the rest use the refined label. For
        // example, the second entry shows 2.
        state.revisions.forEachIndexed { index, revision ->
            FilterChip(
                selected = state.activeRevisionId == revision.id,
                onClick = { onAction(DreamInterpretationAction.SelectRevision(revision.id)) },
                enabled = !state.isSaving,
                label = {
                    Text(
                        stringResource(
                            if (revision.refinedFromId == null) R.string.dream_ai_version else R.string.dream_ai_refined_version,
                            index + 1,
                        ),
                    )
                },
            )
        }
    }
}
