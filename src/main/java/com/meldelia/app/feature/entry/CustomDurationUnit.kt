package com.meldelia.app.feature.entry

import java.math.BigDecimal

/** Custom-duration unit with its decimal millisecond multiplier. */
enum class CustomDurationUnit(val millisecondsMultiplier: BigDecimal) {
    /**
     * Exact decimal multipliers, e.g. 1.5 Minutes is 90000 milliseconds.
     */
    Seconds(BigDecimal("1000")),
    Minutes(BigDecimal("60000")),
    Hours(BigDecimal("3600000")),
}
