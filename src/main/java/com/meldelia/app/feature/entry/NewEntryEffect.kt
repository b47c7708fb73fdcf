/*
 * Effects either name a field to focus or carry a saved entry's id.
 */
package com.meldelia.app.feature.entry

sealed interface NewEntryEffect {
    data class FocusField(val field: NewEntryFocusField) : NewEntryEffect
    data class Saved(val entryId: String) : NewEntryEffect
}
