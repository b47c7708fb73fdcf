/*
 * Names five descriptive evidence stages, declared from Observed through HighlyConsistent.
 */
package com.meldelia.app.core.analysis.patterns

/**
 * Descriptive evidence labels.
 */
enum class EvidenceStage {
    Observed,
    Emerging,
    Supported,
    Strong,
    HighlyConsistent,
}
