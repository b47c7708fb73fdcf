/*
 * Lists an entry's detail sections; the number of values sets EntryDetailsSummary's total count.
 */
package com.meldelia.app.feature.entry.component

enum class EntryDetailSection {
    Description,
    TimeGap,
    Witnesses,
    Tags,
    Significance,
    WhereAndWhen
}
