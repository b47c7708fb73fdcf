/*
 * Lists the finding categories, each with a fixed lowercase storageKey, so the stored value stays
 * separate from the constant's Kotlin name.
 */
package com.meldelia.app.core.analysis.deepscan

enum class DeepScanFindingKind(val storageKey: String) {
    CROSS_THEME("cross_theme"),
    SPECIFIC_REPETITION("specific_repetition"),
    SOURCE_THEME("source_theme"),
    PERSON_THEME("person_theme"),
    LOCATION_THEME("location_theme"),
    TEMPORAL_CLUSTER("temporal_cluster"),
    REPEATED_CONTEXT_ROUTINE("repeated_context_routine"),
    RECURRING_SEQUENCE("recurring_sequence"),
    ATTENTION_EFFECT("attention_effect"),
}
