/*
 * Holds one checked comparison of an entry count between a previous and a current time range, with
 * the window totals, optional mean significance and the ids of the entries behind each side.
 * Callers build it through the public constructor. That constructor copies both id lists via
 * ownedImmutableList and derives the combined list, then hands everything to the private primary
 * constructor. There, init rejects any instance that breaks the range, size, gate or evidence
 * rules. The derived difference and proportions are recomputed from the stored counts on each
 * access.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Instant
import kotlin.math.abs

@ConsistentCopyVisibility
data class TrendCandidate private constructor(
    val canonicalKey: String,
    val windowDays: Int,
    val metric: TrendMetric,
    val subjectKey: String?,
    val displayLabel: String,
    val previousStartInclusive: Instant,
    val currentStartInclusive: Instant,
    val currentEndExclusive: Instant,
    val previousCount: Int,
    val currentCount: Int,
    val previousTotalCount: Int,
    val currentTotalCount: Int,
    val previousMeanSignificance: Double?,
    val currentMeanSignificance: Double?,
    val previousSupportingEntryIds: List<String>,
    val currentSupportingEntryIds: List<String>,
    val supportingEntryIds: List<String>,
    private val immutableMarker: TemporalImmutableMarker,
) {
    init {
        requireNormalizedKey(canonicalKey)
        require(windowDays > 0) { "Trend window must be positive" }
        require(displayLabel.isNotBlank()) { "Trend display label must not be blank" }
        // Total-entry trends carry no subject; every other metric needs a non-blank one.
        require(
            if (metric == TrendMetric.TotalEntries) subjectKey == null else !subjectKey.isNullOrBlank(),
        ) {
            "Only total-entry trends omit a subject key"
        }
        // Together with the next check this orders the three instants strictly; an equal start or
        // end is rejected.
        require(previousStartInclusive < currentStartInclusive) {
            "Previous trend range must start before the current range"
        }
        require(currentStartInclusive < currentEndExclusive) { "Current trend range must be positive" }
        // Both window totals share the same floor of 5 entries.
        require(previousTotalCount >= 5) {
            "Previous trend window must meet the minimum size"
        }
        require(currentTotalCount >= 5) {
            "Current trend window must meet the minimum size"
        }
        require(previousCount in 0..previousTotalCount && currentCount in 0..currentTotalCount) {
            "Trend target counts must fit their comparison windows"
        }
        // The direction of change is ignored: counts 2 and 5 pass with a difference of 3, while 2
        // and 4 are rejected.
        require(abs(previousCount - currentCount) >= 3) {
            "Trend target count difference must meet the absolute gate"
        }
        require(
            listOf(previousMeanSignificance, currentMeanSignificance).all {
                // Either mean may be null; NaN and infinities fail isFinite before the 1.0..5.0
                // range test is reached.
                it == null || (it.isFinite() && it in 1.0..5.0)
            },
        ) { "Trend mean significance must be absent or finite and within 1 through 5" }
        requireNonBlankUniqueIds("Previous trend", previousSupportingEntryIds)
        requireNonBlankUniqueIds("Current trend", currentSupportingEntryIds)
        requireNonBlankUniqueIds("Trend", supportingEntryIds)
        require(previousSupportingEntryIds.size == previousCount) {
            "Previous trend evidence must match its target count"
        }
        require(currentSupportingEntryIds.size == currentCount) {
            "Current trend evidence must match its target count"
        }
        // The combined list must hold exactly as many ids as both counts added together, e.g. 4
        // previous and 7 current ids require 11 combined ids.
        require(supportingEntryIds.size == previousCount + currentCount) {
            "Trend evidence must contain both target sides without duplicates"
        }
    }

    /**
     * Public entry point: it wraps the raw lists with ownedImmutableList and fills the combined
     * evidence from trendSupportingIds before delegating to the validating primary constructor.
     */
    constructor(
        canonicalKey: String,
        windowDays: Int,
        metric: TrendMetric,
        subjectKey: String?,
        displayLabel: String,
        previousStartInclusive: Instant,
        currentStartInclusive: Instant,
        currentEndExclusive: Instant,
        previousCount: Int,
        currentCount: Int,
        previousTotalCount: Int,
        currentTotalCount: Int,
        previousMeanSignificance: Double?,
        currentMeanSignificance: Double?,
        previousSupportingEntryIds: List<String>,
        currentSupportingEntryIds: List<String>,
    ) : this(
        canonicalKey,
        windowDays,
        metric,
        subjectKey,
        displayLabel,
        previousStartInclusive,
        currentStartInclusive,
        currentEndExclusive,
        previousCount,
        currentCount,
        previousTotalCount,
        currentTotalCount,
        previousMeanSignificance,
        currentMeanSignificance,
        ownedImmutableList(previousSupportingEntryIds),
        ownedImmutableList(currentSupportingEntryIds),
        ownedImmutableList(trendSupportingIds(previousSupportingEntryIds, currentSupportingEntryIds)),
        TemporalImmutableMarker,
    )

    val absoluteDifference: Int get() = abs(currentCount - previousCount)
    /**
     * Example: 3 target entries out of 12 gives 0.25; the minimum total of 5 keeps the denominator
     * non-zero.
     */
    val previousProportion: Double get() = previousCount.toDouble() / previousTotalCount
    val currentProportion: Double get() = currentCount.toDouble() / currentTotalCount
}
