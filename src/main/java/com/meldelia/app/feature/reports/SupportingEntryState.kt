/*
 * Marks a supporting entry id as available, unavailable or unknown; all three variants expose
 * entryId.
 */
package com.meldelia.app.feature.reports

sealed interface SupportingEntryState {
    val entryId: String

    data class Available(override val entryId: String) : SupportingEntryState
    data class Unavailable(override val entryId: String) : SupportingEntryState
    data class Unknown(override val entryId: String) : SupportingEntryState
}
