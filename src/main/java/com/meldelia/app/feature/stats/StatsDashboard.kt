package com.meldelia.app.feature.stats

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.ui.chart.BarChartModel
import com.meldelia.app.core.ui.chart.DonutChartModel

/** Everything the Stats tab shows, built by AnalysisSnapshot.toDashboard. */
data class StatsDashboard(
    val totalCount: Int,
    val thisWeekCount: Int,
    val averageSignificance: Double?,
    val tagChart: BarChartModel,
    val tagDisplayNames: Map<String, String>,
    val typeChart: DonutChartModel,
    val typeDisplayNames: Map<String, String>,
    val typeOtherKey: String?,
    val witnessChart: DonutChartModel,
    val witnessDisplayNames: Map<String, String>,
    val witnessOtherKey: String?,
    val timeOfDayChart: BarChartModel,
    val weekdayChart: BarChartModel,
    val timeGapChart: DonutChartModel,
    val significanceChart: BarChartModel,
    val exactTimeGapAverageMinutes: Double?,
    val exactTimeGapIncludedCount: Int,
    val exactTimeGapTotalCount: Int,
    val recentHighSignificance: List<SynchronicityEntry>,
    val geminiAnalyzedEntryIds: Set<String>,
)
