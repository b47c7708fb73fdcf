/*
 * Separates supporting entry ids that are not yet known from a known set.
 */
package com.meldelia.app.feature.reports

internal sealed interface SupportingEntryAvailability {
    data object Unknown : SupportingEntryAvailability

    data class Known(val entryIds: Set<String>) : SupportingEntryAvailability
}
