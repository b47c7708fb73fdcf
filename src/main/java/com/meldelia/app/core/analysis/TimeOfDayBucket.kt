/*
 * Names four time-of-day buckets, each with a fixed lowercase storage key.
 */
package com.meldelia.app.core.analysis

enum class TimeOfDayBucket(val storageKey: String) {
    Morning("morning"),
    Afternoon("afternoon"),
    Evening("evening"),
    Night("night"),
}
