/*
 * Pairs a time gap category with a text label for it.
 */
package com.meldelia.app.feature.entry.component

import com.meldelia.app.core.model.TimeGapCategory

data class TimeGapChoice(
    val category: TimeGapCategory,
    val label: String
)
