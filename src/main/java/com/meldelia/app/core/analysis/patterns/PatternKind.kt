/*
 * Lists the pattern discovery families and maps each to its stored string, with fromStorageKey
 * reversing that mapping.
 */
package com.meldelia.app.core.analysis.patterns

/** Discovery families of patterns, each with a stable storage key. */
public enum class PatternKind(val storageKey: String) {
    Relationship("relationship"),
    Frequency("frequency"),
    Recurrence("recurrence"),
    AttentionEffect("attention_effect"),
    Temporal("temporal"),
    Burst("burst"),
    Sequence("sequence"),
    Significance("significance"),
    Theme("theme"),
    Number("number"),
    Trend("trend"),
    Anomaly("anomaly"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Burst" fails. Any key that matches no constant
         * throws IllegalArgumentException.
         */
        fun fromStorageKey(storageKey: String): PatternKind = requireNotNull(
            entries.singleOrNull { it.storageKey == storageKey },
        ) { "Unknown checkpoint pattern kind" }
    }
}
