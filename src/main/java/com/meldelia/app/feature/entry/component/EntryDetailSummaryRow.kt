/*
 * Pairs one detail section with a label and a summary string.
 */
package com.meldelia.app.feature.entry.component

data class EntryDetailSummaryRow(
    val section: EntryDetailSection,
    val label: String,
    val summary: String
)
