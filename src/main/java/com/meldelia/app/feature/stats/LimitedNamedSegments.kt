/*
 * Groups donut chart segments with a string-to-display-name map and a nullable remainder key.
 */
package com.meldelia.app.feature.stats

import com.meldelia.app.core.ui.chart.DonutChartSegment

internal data class LimitedNamedSegments(
    val segments: List<DonutChartSegment>,
    val displayNames: Map<String, String>,
    val remainderKey: String?
)
