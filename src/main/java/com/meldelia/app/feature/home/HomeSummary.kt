/*
 * Holds the total and this-month entry counts plus an optional top tag.
 */
package com.meldelia.app.feature.home

internal data class HomeSummary(
    val totalEntries: Int,
    val thisMonthEntries: Int,
    val topTag: HomeTopTag?,
)
