/*
 * Reasons listed on a result, each with a persisted storage key. fromStorageKey matches on the
 * key, not the name; the FAMILIAR_WITNESS key is familiar_source. An unknown key throws
 * IllegalArgumentException.
 */
package com.meldelia.app.core.analysis.commonoccurrence

enum class CommonOccurrenceFactor(val storageKey: String) {
    COMMON_WORD("common_word"),
    FREQUENT_OPPORTUNITY("frequent_opportunity"),
    STRONG_NATURAL_ASSOCIATION("strong_natural_association"),
    FAMILIAR_WITNESS("familiar_source");

    companion object {
        fun fromStorageKey(storageKey: String): CommonOccurrenceFactor = entries
            .singleOrNull { it.storageKey == storageKey }
            ?: throw IllegalArgumentException("Unknown Common Occurrence factor")
    }
}
