package com.meldelia.app.feature.entry

/** Describes why a custom duration draft was rejected. */
enum class CustomDurationError {
    /**
     * The draft did not parse as a number.
     */
    InvalidNumber,
    /**
     * The number parsed but falls outside the allowed range.
     */
    OutOfRange,
}
