/*
 * Kinds of alternative explanation for a deep scan, each with a fixed snake_case key that stays
 * the same if a constant is renamed.
 */
package com.meldelia.app.core.analysis.deepscan

enum class DeepScanAlternativeExplanationKind(val storageKey: String) {
    ORDINARY_EXPOSURE("ordinary_exposure"),
    SHARED_CONTEXT("shared_context"),
    ROUTINE("routine"),
    ATTENTION("attention"),
    RETROSPECTIVE_MATCHING("retrospective_matching"),
    COMMON_LANGUAGE("common_language"),
    BROAD_THEME("broad_theme"),
    INSUFFICIENT_EVIDENCE("insufficient_evidence")
}
