/*
 * Names the quantity a trend compares; only TotalEntries trends omit a subject key.
 */
package com.meldelia.app.core.analysis.patterns

enum class TrendMetric {
    TotalEntries,
    TriggerCategoryProportion,
    MatchingCategoryProportion,
    HighSignificanceProportion,
    ThemeProportion,
}
