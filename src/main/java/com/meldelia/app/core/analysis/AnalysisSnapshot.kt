/*
 * Holds the aggregated statistics over synchronicity entries, such as overall counts, per-category
 * distributions, average significance and recent high-significance entries, and makes them agree
 * with each other. The primary constructor is private, so every instance goes through the
 * secondary constructor. That constructor passes each list through ownedImmutableList and then
 * runs require checks that throw IllegalArgumentException on any inconsistency. The public copy
 * also calls that constructor, so a copied snapshot is checked the same way.
 */
package com.meldelia.app.core.analysis

import com.meldelia.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.ownedImmutableList

/**
 * The annotation gives the generated copy the same private visibility as the primary constructor.
 * The public copy has no snapshotMarker parameter, so its signature does not clash with the
 * generated one.
 */
@ConsistentCopyVisibility
data class AnalysisSnapshot private constructor(
    val totalCount: Int,
    val thisWeekCount: Int,
    val thisMonthCount: Int,
    val averageSignificance: Double?,
    val tags: List<TagDistributionItem>,
    val typeCounts: List<CountBucket<SynchronicityType>>,
    val customTypeCounts: List<CustomTypeDistributionItem>,
    val witnessCounts: List<WitnessDistributionItem>,
    val timeOfDayCounts: List<CountBucket<TimeOfDayBucket>>,
    val weekdayCounts: List<CountBucket<Int>>,
    val timeGapCounts: List<CountBucket<TimeGapCategory>>,
    val significanceCounts: List<CountBucket<Int>>,
    val exactTimeGap: ExactTimeGapStats,
    val recentHighSignificance: List<SynchronicityEntry>,
    @Suppress("UnusedPrivateProperty") private val snapshotMarker: AnalysisSnapshotMarker,
) {
    /**
     * Defaults apply only here: thisMonthCount falls back to thisWeekCount, and the custom-type
     * and witness lists start empty.
     */
    constructor(
        totalCount: Int,
        thisWeekCount: Int,
        thisMonthCount: Int = thisWeekCount,
        averageSignificance: Double?,
        tags: List<TagDistributionItem>,
        typeCounts: List<CountBucket<SynchronicityType>>,
        customTypeCounts: List<CustomTypeDistributionItem> = emptyList(),
        witnessCounts: List<WitnessDistributionItem> = emptyList(),
        timeOfDayCounts: List<CountBucket<TimeOfDayBucket>>,
        weekdayCounts: List<CountBucket<Int>>,
        timeGapCounts: List<CountBucket<TimeGapCategory>>,
        significanceCounts: List<CountBucket<Int>>,
        exactTimeGap: ExactTimeGapStats,
        recentHighSignificance: List<SynchronicityEntry>
    ) : this(
        totalCount = totalCount,
        thisWeekCount = thisWeekCount,
        thisMonthCount = thisMonthCount,
        averageSignificance = averageSignificance,
        tags = ownedImmutableList(tags),
        typeCounts = ownedImmutableList(typeCounts),
        customTypeCounts = ownedImmutableList(customTypeCounts),
        witnessCounts = ownedImmutableList(witnessCounts),
        timeOfDayCounts = ownedImmutableList(timeOfDayCounts),
        weekdayCounts = ownedImmutableList(weekdayCounts),
        timeGapCounts = ownedImmutableList(timeGapCounts),
        significanceCounts = ownedImmutableList(significanceCounts),
        exactTimeGap = exactTimeGap,
        recentHighSignificance = ownedImmutableList(recentHighSignificance),
        snapshotMarker = AnalysisSnapshotMarker,
    ) {
        // The week and month counts are each checked only against the total, not against each
        // other.
        require(totalCount >= 0) { "Total count must not be negative" }
        require(thisWeekCount in 0..totalCount) { "This-week count must be within total count" }
        require(thisMonthCount in 0..totalCount) { "This-month count must be within total count" }
        // Buckets with counts 2 and 3 give ratedCount 5, so the average must be non-null; an empty
        // or all-zero list requires null.
        val ratedCount = significanceCounts.sumOf { it.count }
        require((ratedCount == 0) == (averageSignificance == null)) {
            "Average significance must be present exactly when rated entries exist"
        }
        // && binds tighter than ||, so the finite and range tests apply only when an average is
        // present; isFinite rejects NaN and infinities.
        require(
            averageSignificance == null ||
                averageSignificance.isFinite() && averageSignificance in RATED_SIGNIFICANCE_AVERAGE_RANGE,
        ) {
            "Average significance must be finite and within the significance range"
        }
        // The exact gap statistics must cover exactly as many entries as the time-gap buckets add
        // up to.
        require(exactTimeGap.totalCount == timeGapCounts.sumOf { it.count }) {
            "Exact time-gap coverage must use the specified-gap total"
        }
        // Custom types are checked first, because their sum determines what the built-in type
        // buckets must add up to.
        requireCustomTypeBuckets(customTypeCounts)
        // If totalCount is 10 and the custom types account for 3, the built-in type buckets are
        // checked against 7.
        requireFixedBuckets(
            "type",
            typeCounts,
            SynchronicityType.entries,
            totalCount - customTypeCounts.sumOf { it.count },
        )
        requireWitnessBuckets(witnessCounts, totalCount)
        requireFixedBuckets("time of day", timeOfDayCounts, TimeOfDayBucket.entries, totalCount)
        // Weekday buckets are keyed by the numbers 1 through 7.
        requireFixedBuckets("weekday", weekdayCounts, (1..7).toList(), totalCount)
        // These two groups receive totalCount as an upper bound, not an exact sum, so entries with
        // no gap or no rating can be left out of them.
        requireFixedBucketsAtMost("time gap", timeGapCounts, SPECIFIED_TIME_GAP_CATEGORIES, totalCount)
        requireFixedBucketsAtMost(
            "significance",
            significanceCounts,
            RATED_SIGNIFICANCE_RANGE.toList(),
            totalCount,
        )
    }

    // Public copy goes through the validating constructor.
    fun copy(
        totalCount: Int = this.totalCount,
        thisWeekCount: Int = this.thisWeekCount,
        thisMonthCount: Int = this.thisMonthCount,
        averageSignificance: Double? = this.averageSignificance,
        tags: List<TagDistributionItem> = this.tags,
        typeCounts: List<CountBucket<SynchronicityType>> = this.typeCounts,
        customTypeCounts: List<CustomTypeDistributionItem> = this.customTypeCounts,
        witnessCounts: List<WitnessDistributionItem> = this.witnessCounts,
        timeOfDayCounts: List<CountBucket<TimeOfDayBucket>> = this.timeOfDayCounts,
        weekdayCounts: List<CountBucket<Int>> = this.weekdayCounts,
        timeGapCounts: List<CountBucket<TimeGapCategory>> = this.timeGapCounts,
        significanceCounts: List<CountBucket<Int>> = this.significanceCounts,
        exactTimeGap: ExactTimeGapStats = this.exactTimeGap,
        recentHighSignificance: List<SynchronicityEntry> = this.recentHighSignificance,
    ): AnalysisSnapshot = AnalysisSnapshot(
        totalCount,
        thisWeekCount,
        thisMonthCount,
        averageSignificance,
        tags,
        typeCounts,
        customTypeCounts,
        witnessCounts,
        timeOfDayCounts,
        weekdayCounts,
        timeGapCounts,
        significanceCounts,
        exactTimeGap,
        recentHighSignificance,
    )
}
