/*
 * Counts the provided detail sections against all sections; a Set keeps duplicates from inflating
 * completedCount.
 */
package com.meldelia.app.feature.entry.component

data class EntryDetailsSummary(
    val providedSections: Set<EntryDetailSection>
) {
    val completedCount: Int get() = providedSections.size
    val totalCount: Int get() = EntryDetailSection.entries.size
}
