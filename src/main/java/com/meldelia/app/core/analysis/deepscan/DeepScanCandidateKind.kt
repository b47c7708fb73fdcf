/*
 * Lists the ten candidate kinds that the engine assigns to pattern, repetition and semantic
 * drafts.
 */
package com.meldelia.app.core.analysis.deepscan

public enum class DeepScanCandidateKind {
    EXACT_REPETITION,
    THEME_RECURRENCE,
    THEME_RELATIONSHIP,
    SOURCE_THEME,
    PERSON_THEME,
    LOCATION_THEME,
    TEMPORAL_CLUSTER,
    ROUTINE,
    SEQUENCE,
    ATTENTION_EFFECT,
}
