package com.meldelia.app.feature.entry

/**
 * Equality includes sequence, so two requests for the same field differ when their sequences differ.
 */
data class NewEntryFocusRequest(
    val sequence: Long,
    val field: NewEntryFocusField
)
