/*
 * Pairs a TimeGapCategory with an optional customDuration that defaults to null; nothing here
 * checks one against the other.
 */
package com.meldelia.app.core.model

import java.time.Duration

data class TimeGap(
    val category: TimeGapCategory,
    val customDuration: Duration? = null,
)
