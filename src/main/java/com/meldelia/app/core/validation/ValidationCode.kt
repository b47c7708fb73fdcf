/*
 * Names the reasons a validation check can report when rejecting a single entry value.
 */
package com.meldelia.app.core.validation

enum class ValidationCode {
    Required,
    TooLong,
    TooMany,
    OutOfRange,
    DurationRequired,
    DurationNotAllowed,
    CustomTypeNotAllowed,
    CustomSourceNotAllowed,
    SubMillisecondPrecision,
    InvalidZone,
    NonexistentLocalTime,
}
