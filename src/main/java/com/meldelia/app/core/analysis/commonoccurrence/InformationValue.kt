/*
 * Maps information value levels to stored string keys and back.
 */
package com.meldelia.app.core.analysis.commonoccurrence

enum class InformationValue(val storageKey: String) {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Needs an exact key match, and any unlisted key throws instead of becoming UNKNOWN.
         */
        fun fromStorageKey(storageKey: String): InformationValue =
            entries.singleOrNull { it.storageKey == storageKey }
                ?: throw IllegalArgumentException("Unknown information value")
    }
}
