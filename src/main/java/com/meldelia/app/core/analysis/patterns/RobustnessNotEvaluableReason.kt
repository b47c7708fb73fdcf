/*
 * Lists the distinct outcomes under which robustness is reported as not evaluable.
 */
package com.meldelia.app.core.analysis.patterns

enum class RobustnessNotEvaluableReason {
    InsufficientEntries,
    RawRelationshipUnavailable,
    NotPositiveAssociation,
    NoAdequateConfounders,
}
