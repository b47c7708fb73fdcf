/*
 * Limits for entry input. The text limits count Unicode code points, not UTF-16 chars.
 */
package com.meldelia.app.core.validation

import java.time.Duration

object EntryValidationPolicy {
    const val EVENT_CODE_POINT_LIMIT = 200
    const val NOTES_CODE_POINT_LIMIT = 500
    const val TAG_CODE_POINT_LIMIT = 32
    const val TAG_COUNT_LIMIT = 10
    const val PEOPLE_COUNT_LIMIT = 10
    const val LOCATION_CODE_POINT_LIMIT = 100
    const val PERSON_CODE_POINT_LIMIT = 64
    const val CUSTOM_EVENT_TYPE_CODE_POINT_LIMIT = 64
    const val CUSTOM_SOURCE_CODE_POINT_LIMIT = 64
    const val NANOS_PER_MILLISECOND = 1_000_000

    /**
     * 168 hours is seven days.
     */
    val MAX_CUSTOM_DURATION: Duration = Duration.ofHours(168)
}
