/*
 * Pairs a count of new entries with a count of skipped entries.
 */
package com.meldelia.app.feature.more

data class ImportConfirmation(
    val newCount: Int,
    val skippedCount: Int,
)
