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
    val tagInputError: ListInputError? = null,
    val personInputError: ListInputError? = null,
    val validationIssues: Map<EntryField, ValidationCode> = emptyMap(),
    val isSaving: Boolean = false,
    val saveError: SaveError? = null,
    val customEventTypes: List<String> = emptyList(),
    val customSources: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isEditing: Boolean = false,
    val loadError: EntryLoadError? = null,
    val metadataWasEdited: Boolean = false,
) {
    val isDream: Boolean
        get() = isDreamJournalEntry(values)

    /**
     * Counts Unicode code points rather than UTF-16 chars, so a character outside the Basic
     * Multilingual Plane counts once, not twice.
     */
    val triggerCodePointCount: Int
        get() = unicodeCodePointCount(values.triggerEvent)

    val matchingCodePointCount: Int
        get() = unicodeCodePointCount(values.matchingEvent)

    /**
     * Null optional fields count as zero.
     */
    val notesCodePointCount: Int
        get() = unicodeCodePointCount(values.notes.orEmpty())

    val locationCodePointCount: Int
        get() = unicodeCodePointCount(values.location.orEmpty())

    val triggerCustomTypeCodePointCount: Int
        get() = unicodeCodePointCount(values.triggerCustomType.orEmpty())

    val matchingCustomTypeCodePointCount: Int
        get() = unicodeCodePointCount(values.matchingCustomType.orEmpty())

    val customSourceCodePointCount: Int
        get() = unicodeCodePointCount(values.customSource.orEmpty())

    /**
     * Saving is blocked while a save or load is running. Dream entries need only non-blank notes;
     * other entries need both trigger and matching text, and whitespace alone does not count.
     */
    val canSave: Boolean
        get() = !isSaving && !isLoading && if (isDream) {
            !values.notes.isNullOrBlank()
        } else {
            values.triggerEvent.isNotBlank() && values.matchingEvent.isNotBlank()
        }
}
