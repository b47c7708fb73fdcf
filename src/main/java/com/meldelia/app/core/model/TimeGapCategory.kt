/*
 * Buckets for a TimeGap, running from Unspecified and SameMoment through widening spans to Custom,
 * each paired with a snake_case storageKey string.
 */
package com.meldelia.app.core.model

enum class TimeGapCategory(val storageKey: String) {
    Unspecified("unspecified"),
    SameMoment("same_moment"),
    UnderOneSecond("under_one_second"),
    OneToFiveSeconds("one_to_five_seconds"),
    FiveToThirtySeconds("five_to_thirty_seconds"),
    ThirtySecondsToTwoMinutes("thirty_seconds_to_two_minutes"),
    SeveralMinutes("several_minutes"),
    Custom("custom"),
}
