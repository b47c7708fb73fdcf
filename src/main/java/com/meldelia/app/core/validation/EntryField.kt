/*
 * Entry inputs that a validation issue can be attached to.
 */
package com.meldelia.app.core.validation

enum class EntryField {
    Trigger,
    Matching,
    TriggerType,
    MatchingType,
    Source,
    TimeGap,
    Tags,
    Significance,
    Notes,
    EventZone,
    EventTime,
    Location,
    People,
}
