/*
 * Holds everything the create-or-edit entry screen renders: the entry values being drafted, raw
 * text still in the tag, person and custom-duration boxes, per-field validation results, and the
 * save and load flags. The counters recompute code-point lengths from the current values on every
 * read. canSave combines the busy flags with the minimum content each kind of entry needs.
 */
package com.meldelia.app.feature.entry

import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.isDreamJournalEntry
import com.meldelia.app.core.validation.EntryField
import com.meldelia.app.core.validation.ValidationCode
import com.meldelia.app.core.validation.unicodeCodePointCount

data class NewEntryUiState(
    val values: EntryValues,
    val tagInput: String = "",
    val personInput: String = "",
    val customDurationInput: String = "",
    val customDurationUnit: CustomDurationUnit = CustomDurationUnit.Seconds,
    val customDurationError: CustomDurationError? = null,
    val tagError: ListInputError? = null,
    val personError: ListInputError? = null,
    val validationIssues: Map<EntryField, ValidationCode> = emptyMap(),
    val isSaving: Boolean = false,
    val saveError: SaveError? = null,
    val customEventTypes: List<String> = emptyList(),
    val customSources: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isEditing: Boolean = false,
    val loadError: EntryLoadError? = null,
    val metadataEdited: Boolean = false,
) {
    val isDream: Boolean
        get() = values.isDreamJournalEntry()

    val triggerCodePointCount: Int
        get() = values.triggerEvent.unicodeCodePointCount()

    val matchingCodePointCount: Int
        get() = values.matchingEvent.unicodeCodePointCount()

    /**
     * Nullable text fields count as zero when null, so these counters never fail on an unset
     * field.
     */
    val notesCodePointCount: Int
        get() = values.notes.orEmpty().unicodeCodePointCount()

    val locationCodePointCount: Int
        get() = values.location.orEmpty().unicodeCodePointCount()

    val triggerCustomTypeCodePointCount: Int
        get() = values.triggerCustomType.orEmpty().unicodeCodePointCount()

    val matchingCustomTypeCodePointCount: Int
        get() = values.matchingCustomType.orEmpty().unicodeCodePointCount()

    val customSourceCodePointCount: Int
        get() = values.customSource.orEmpty().unicodeCodePointCount()

    /**
     * A save is offered only when nothing is in flight. A dream entry needs non-blank notes and
     * ignores both event texts. Any other entry needs both events non-blank, so trigger "owl" with
     * blank matching text gives false.
     */
    val canSave: Boolean
        get() = !isSaving && !isLoading && if (isDream) {
            !values.notes.isNullOrBlank()
        } else {
            values.triggerEvent.isNotBlank() && values.matchingEvent.isNotBlank()
        }
}
