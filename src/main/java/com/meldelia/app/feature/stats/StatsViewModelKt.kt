/*
 * Converts an analysis snapshot into the stats dashboard model. Tag, type, witness, time-of-day,
 * weekday, time-gap and significance counts become bar or donut chart entries keyed by strings,
 * and display names travel in separate maps. Custom types and witnesses pass through
 * limitedNamedSegments, which keeps the first five items and folds the rest into one remainder
 * segment. The remainder key comes from uniqueRemainderKey, which keeps it clear of every item key
 * and reserved key.
 */
package com.meldelia.app.feature.stats

import com.meldelia.app.core.analysis.AnalysisSnapshot
import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.model.isSpecified
import com.meldelia.app.core.model.ownedImmutableList
import com.meldelia.app.core.ui.chart.BarChartItem
import com.meldelia.app.core.ui.chart.BarChartModel
import com.meldelia.app.core.ui.chart.DonutChartModel
import com.meldelia.app.core.ui.chart.DonutChartSegment
import java.util.Collections

internal fun AnalysisSnapshot.toDashboard(
    geminiAnalyzedEntryIds: Set<String>,
): StatsDashboard {
    // Holds names only for the tags actually charted and is wrapped read-only when the dashboard
    // is built.
    val chartDisplayNames = mutableMapOf<String, String>()
    // The "dream" tag is removed before the cap, so the five charted tags are the first five of
    // the remaining ones.
    val commonTags = tags
        .filterNot { it.normalizedKey == "dream" }
        .take(COMMON_TAG_LIMIT)
    commonTags.forEach { chartDisplayNames[it.normalizedKey] = it.displayName }
    val customTypeSegments = limitedNamedSegments(
        items = customTypeCounts,
        key = { it.normalizedKey },
        displayName = { it.displayName },
        count = { it.count },
        remainderKeyBase = CUSTOM_TYPE_REMAINDER_KEY,
        reservedKeys = typeCounts.mapTo(mutableSetOf()) { it.key.storageKey },
    )
    // Witnesses have their own chart, so only the witness keys themselves are checked for
    // collisions.
    val witnessSegments = limitedNamedSegments(
        items = witnessCounts,
        key = { it.normalizedKey },
        displayName = { it.displayName },
        count = { it.count },
        remainderKeyBase = WITNESS_REMAINDER_KEY,
    )
    // The exact time-gap average is turned from milliseconds into minutes, for example 90,000 ms
    // becomes 1.5, and a null average stays null.
    return StatsDashboard(
        totalCount = totalCount,
        thisWeekCount = thisWeekCount,
        averageSignificance = averageSignificance,
        tagChart = BarChartModel(
            items = commonTags.map {
                BarChartItem(
                    key = it.normalizedKey,
                    value = it.count.toDouble(),
                )
            },
        ),
        tagDisplayNames = Collections.unmodifiableMap(chartDisplayNames),
        typeChart = DonutChartModel(
            segments = typeCounts.map {
                DonutChartSegment(
                    key = it.key.storageKey,
                    value = it.count.toDouble(),
                )
            } + customTypeSegments.segments,
        ),
        typeDisplayNames = customTypeSegments.displayNames,
        typeOtherKey = customTypeSegments.remainderKey,
        witnessChart = DonutChartModel(segments = witnessSegments.segments),
        witnessDisplayNames = witnessSegments.displayNames,
        witnessOtherKey = witnessSegments.remainderKey,
        timeOfDayChart = BarChartModel(
            items = timeOfDayCounts.map {
                BarChartItem(
                    key = it.key.storageKey,
                    value = it.count.toDouble(),
                )
            },
        ),
        weekdayChart = BarChartModel(
            items = weekdayCounts.map {
                BarChartItem(
                    key = it.key.toString(),
                    value = it.count.toDouble(),
                )
            },
        ),
        timeGapChart = DonutChartModel(
            segments = timeGapCounts
                .filter { it.key.isSpecified() }
                .map {
                    DonutChartSegment(
                        key = it.key.storageKey,
                        value = it.count.toDouble(),
                    )
                },
        ),
        significanceChart = BarChartModel(
            items = significanceCounts
                .filter { it.key.isRatedSignificance() }
                .map {
                    BarChartItem(
                        key = it.key.toString(),
                        value = it.count.toDouble(),
                    )
                },
        ),
        exactTimeGapAverageMinutes = exactTimeGap.average?.let { it.toMillis() / 60_000.0 },
        exactTimeGapIncludedCount = exactTimeGap.includedCount,
        exactTimeGapTotalCount = exactTimeGap.totalCount,
        recentHighSignificance = ownedImmutableList(recentHighSignificance.take(5)),
        geminiAnalyzedEntryIds = geminiAnalyzedEntryIds.toSet(),
    )
}

/**
 * Caps the named custom-type and witness segments, and anything after the fifth item goes into the
 * remainder.
 */
private const val NAMED_CHART_ITEM_LIMIT = 5

private const val COMMON_TAG_LIMIT = 5

private fun <T> limitedNamedSegments(
    items: List<T>,
    key: (T) -> String,
    displayName: (T) -> String,
    count: (T) -> Int,
    remainderKeyBase: String,
    reservedKeys: Set<String> = emptySet(),
): LimitedNamedSegments {
    // With counts 9, 8, 7, 6, 5, 3 and 2, the first five stay visible and hiddenCount is 3 + 2 =
    // 5.
    val visible = items.take(NAMED_CHART_ITEM_LIMIT)
    val hiddenCount = items
        .drop(NAMED_CHART_ITEM_LIMIT)
        .sumOf(count)
    // Keys of hidden items count too, so the remainder key cannot match an item key even after
    // that item is folded away.
    val collisionFreeKeys = (reservedKeys + items.map(key)).toMutableSet()
    // With five or fewer items hiddenCount is zero, so no remainder key is made and no extra
    // segment is appended.
    val remainderKey = remainderKeyBase
        .takeIf { hiddenCount > 0 }
        ?.let { baseKey -> uniqueRemainderKey(baseKey, collisionFreeKeys) }
    // Display names cover only the visible items, and the remainder key is returned separately
    // with no entry in displayNames.
    return LimitedNamedSegments(
        segments = visible.map {
            DonutChartSegment(
                key = key(it),
                value = count(it).toDouble(),
            )
        } + listOfNotNull(remainderKey?.let { DonutChartSegment(it, hiddenCount.toDouble()) }),
        displayNames = Collections.unmodifiableMap(
            visible.associate { key(it) to displayName(it) },
        ),
        remainderKey = remainderKey,
    )
}

// Appends ':' until the key no longer collides with an item or reserved key.
private fun uniqueRemainderKey(base: String, existingKeys: Set<String>): String {
    // With base "x" and existing keys "x" and "x:", the loop returns "x::".
    var key = base
    while (key in existingKeys) {
        key += ":"
    }
    return key
}

/**
 * Base keys for remainder segments, which uniqueRemainderKey lengthens whenever an item already
 * uses the same key.
 */
private const val CUSTOM_TYPE_REMAINDER_KEY = "meldelia:stats:other-custom-types"

private const val WITNESS_REMAINDER_KEY = "meldelia:stats:other-witnesses"
