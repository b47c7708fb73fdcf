/*
 * Lists greeting periods in order, each with its local start time.
 */
package com.meldelia.app.core.analysis

import java.time.LocalTime

enum class GreetingPeriod(val startsAt: LocalTime) {
    Morning(LocalTime.of(5, 0)),
    Afternoon(LocalTime.NOON),
    Evening(LocalTime.of(17, 0)),
}
