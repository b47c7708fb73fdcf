/*
 * Ordered classification levels, each with a stable storage key. fromStorageKey maps a stored key
 * back to its level and throws IllegalArgumentException for an unknown key.
 */
package com.meldelia.app.core.analysis.commonoccurrence

enum class CommonOccurrenceClassification(val storageKey: String) {
    VERY_HIGH("very_high"),
    HIGH("high"),
    MODERATE("moderate"),
    LIMITED("limited"),
    INSUFFICIENT_CONTEXT("insufficient_context");

    companion object {
        fun fromStorageKey(storageKey: String): CommonOccurrenceClassification = entries
            .singleOrNull { it.storageKey == storageKey }
            ?: throw IllegalArgumentException("Unknown Common Occurrence classification")
    }
}
