/*
 * Thirteen fields that FocusField effects and NewEntryFocusRequest can point to.
 */
package com.meldelia.app.feature.entry

enum class NewEntryFocusField {
    Trigger,
    TriggerType,
    Matching,
    MatchingType,
    Source,
    TimeGap,
    Tags,
    Significance,
    Notes,
    EventDate,
    EventTime,
    Location,
    People
}
