/*
 * Offers a spell check for one text field: a button opens a dialog that lists the words the
 * checker flags, each with tappable suggestions. The check runs in a coroutine keyed on the
 * current text and checker, so its state is rebuilt whenever the text changes. Choosing a
 * suggestion hands the corrected text back through onValueChange and leaves the dialog open.
 */
package com.meldelia.app.feature.entry.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.feature.entry.SpellingCorrection
import com.meldelia.app.feature.entry.checkDreamSpelling

@Composable
fun DreamSpellCheckAction(
    value: String,
    fieldLabel: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    checkSpelling: (suspend (String) -> List<SpellingCorrection>)? = null,
) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    val description = stringResource(R.string.dream_spell_check_field, fieldLabel)
    // The button stays disabled for blank text, so no check ever starts on empty or
    // whitespace-only input.
    TextButton(
        onClick = { open = true },
        enabled = enabled && value.isNotBlank(),
        modifier = Modifier.semantics(mergeDescendants = false) {
            contentDescription = description
        },
    ) {
        Text(description)
    }
    // The dialog is composed only while both flags hold; open is not cleared here, so the dialog
    // shows again if enabled later turns true.
    if (!open || !enabled) return
    // Both states are keyed on value, so when the parent feeds back corrected text they reset to a
    // running check with no results.
    var checking by remember(value) { mutableStateOf(true) }
    var corrections by remember(value) { mutableStateOf<List<SpellingCorrection>?>(null) }
    // A change of value or checker cancels the running check and starts a new one.
    LaunchedEffect(value, checkSpelling) {
        checking = true
        // Without a supplied checker, the platform spell checker is used.
        corrections = if (checkSpelling == null) {
            checkDreamSpelling(context, value)
        } else {
            checkSpelling(value)
        }
        checking = false
    }
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(onClick = { open = false }) {
                Text(stringResource(R.string.done))
            }
        },
        title = {
            Text(description)
        },
        text = {
            when {
                checking -> Text(stringResource(R.string.dream_spell_check_running))
                // A null result means the check could not run; an empty list means nothing was
                // flagged.
                corrections == null -> Text(stringResource(R.string.dream_spell_check_unavailable))
                corrections.orEmpty().isEmpty() -> Text(stringResource(R.string.dream_spell_check_clear))
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(LocalMeldeliaDimensions.current.spacing.sm),
                ) {
                    // Items are keyed by their start and end offsets within value.
                    items(
                        corrections.orEmpty(),
                        key = { "${it.start}:${it.end}" },
                    ) { correction ->
                        Column {
                            Text(correction.word)
                            FlowRow {
                                // Each suggestion builds the full corrected text with applyTo
                                // against the current value, not a single replaced word.
                                correction.suggestions.forEach { suggestion ->
                                    TextButton(onClick = { onValueChange(correction.applyTo(value, suggestion)) }) {
                                        Text(suggestion)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
