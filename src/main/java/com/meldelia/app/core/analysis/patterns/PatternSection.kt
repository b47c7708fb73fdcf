/*
 * Names the sections a pattern belongs to; the ranker caps insights per section.
 */
package com.meldelia.app.core.analysis.patterns

enum class PatternSection {
    EventRelationships,
    RecurringThemes,
    TimePatterns,
    Trends,
    Numbers,
    Significance,
    ActivityAndSequences,
}
