/*
 * Bundles three text labels with a category icon, and analyzedByGemini stays false unless it is
 * passed.
 */
package com.meldelia.app.core.ui

data class EntryCardPresentation(
    val sourceLabel: String,
    val typeLabel: String,
    val timeGapLabel: String,
    val categoryIcon: EntryCardIcon,
    val analyzedByGemini: Boolean = false,
)
