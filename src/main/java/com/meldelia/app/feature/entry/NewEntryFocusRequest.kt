package com.meldelia.app.feature.entry

/**
 * Equality includes id, so two requests for the same field differ when their ids differ.
 */
data class NewEntryFocusRequest(
    val id: Long,
    val field: NewEntryFocusField
)
