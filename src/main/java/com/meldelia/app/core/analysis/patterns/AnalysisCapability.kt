/*
 * Lists five capability levels in declaration order, from TotalsOnly through Robust.
 */
package com.meldelia.app.core.analysis.patterns

enum class AnalysisCapability {
    TotalsOnly,
    Descriptive,
    Preliminary,
    Relationships,
    Robust
}
