/*
 * Runs a set of time-based pattern analyses over analysis entries and bundles the results into one
 * TemporalAnalysisResult. `analyze` is the entry point. It first validates the entries and sorts
 * them by event time then ID, and every analyzer works on that sorted list. It reads the clock
 * once, so rolling activity, trends and anomalies all measure their windows back from the same
 * instant. The rolling windows are also reused by the bucket candidates. `cancellationCheck` runs
 * between stages and, through `checkCancellation`, on every 64th iteration of inner loops, and
 * results are sorted so equal input gives equal output.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.model.ownedImmutableList
import java.math.BigInteger
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs

/**
 * Holds the analysis settings; instances keep no state between `analyze` calls apart from the
 * injected clock and the cancellation callback.
 */
internal class TemporalAnalyzers(
    private val clock: Clock,
    private val analysisZone: ZoneId,
    private val policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production,
    private val sequenceMinimumTransitions: Int = DEFAULT_SEQUENCE_MINIMUM_TRANSITIONS,
    private val anomalyHistoryWindowCount: Int = DEFAULT_ANOMALY_HISTORY_WINDOW_COUNT,
    private val anomalyMinimumActiveHistoricalWindows: Int = anomalyHistoryWindowCount,
    private val anomalyMinimumCurrentActivity: Int = DEFAULT_ANOMALY_MINIMUM_CURRENT_ACTIVITY,
    private val anomalyZThreshold: Double = DEFAULT_ANOMALY_Z_THRESHOLD,
    private val cancellationCheck: () -> Unit = {},
) {
    // Rejects bad settings at construction with IllegalArgumentException. By default the
    // active-history minimum equals the history window count, so every historical anomaly window
    // must contain at least one entry.
    init {
        require(sequenceMinimumTransitions > 0) {
            "Sequence transition minimum must be positive"
        }
        require(anomalyHistoryWindowCount >= 2) {
            "Anomaly history must contain at least two windows"
        }
        require(
            anomalyMinimumActiveHistoricalWindows in 1..anomalyHistoryWindowCount,
        ) {
            "Active anomaly history minimum must fit the history window count"
        }
        require(anomalyMinimumCurrentActivity >= 2) {
            "Anomaly current activity minimum must reject a single event"
        }
        require(anomalyZThreshold.isFinite() && anomalyZThreshold > 0.0) {
            "Anomaly score threshold must be finite and positive"
        }
    }

    // Each stage is followed by a cancellation check, so a cancelling callback can stop the run
    // between stages as well as inside their loops. `now` is converted to the analysis zone once,
    // and the rolling, trend and anomaly windows all end at that instant.
    fun analyze(entries: List<AnalysisEntry>): TemporalAnalysisResult {
        cancellationCheck()
        val chronological = prepare(entries)
        cancellationCheck()
        val now = clock.instant().atZone(analysisZone)
        val rollingActivity = rollingActivity(
            entries = chronological,
            now = now,
        )
        cancellationCheck()
        val temporalCandidates = temporalCandidates(chronological, rollingActivity)
        cancellationCheck()
        val intervals = intervalSummary(chronological)
        cancellationCheck()
        val bursts = burstCandidates(chronological)
        cancellationCheck()
        val trends = trendCandidates(
            entries = chronological,
            now = now,
        )
        cancellationCheck()
        val anomalies = anomalyCandidates(
            entries = chronological,
            now = now,
        )
        cancellationCheck()
        val sequences = sequenceCandidates(chronological)
        cancellationCheck()

        return TemporalAnalysisResult(
            temporalCandidates = temporalCandidates,
            intervals = intervals,
            bursts = bursts,
            trends = trends,
            anomalies = anomalies,
            sequences = sequences,
            rollingActivity = rollingActivity,
        )
    }

    // Validates every entry before sorting. All duplicate IDs are collected into a sorted set, so
    // the error names each duplicate once in a stable order instead of failing on the first.
    // Significance must be 0 (unrated) or a rated value. The result is a new sorted list; the
    // input list is left as given.
    private fun prepare(entries: List<AnalysisEntry>): List<AnalysisEntry> {
        val seen = HashSet<String>()
        val duplicates = sortedSetOf<String>()
        for ((index, entry) in entries.withIndex()) {
            checkCancellation(index)
            // `add` returns false when the ID was already seen, so an ID appearing three times is
            // still reported once.
            if (!seen.add(entry.entryId)) duplicates += entry.entryId
            val significance = entry.sourceEntry.significance
            require(significance == 0 || significance.isRatedSignificance()) {
                "Entry significance must be unrated or within 1 through 5"
            }
        }
        require(duplicates.isEmpty()) {
            "Analysis entry IDs must be unique: ${duplicates.joinToString()}"
        }
        // Breaking ties on entry ID makes the order deterministic for equal timestamps. Intervals,
        // bursts, anomalies and sequences all walk this list by index and depend on it being
        // chronological.
        return entries.sortedWith(
            compareBy<AnalysisEntry> { it.sourceEntry.eventAt }
                .thenBy { it.entryId },
        ).also { cancellationCheck() }
    }

    // Builds one window per entry of ROLLING_ACTIVITY_DAYS, each ending at `now` and starting that
    // many days earlier. The supporting IDs keep the chronological order of `entries`.
    private fun rollingActivity(
        entries: List<AnalysisEntry>,
        now: ZonedDateTime,
    ): List<RollingActivity> =
        ROLLING_ACTIVITY_DAYS.mapIndexed { index, days ->
            checkCancellation(index)
            // `minusDays` on a ZonedDateTime keeps the local time in the analysis zone, so a
            // window spanning a daylight-saving change can be an hour longer or shorter than 7 ×
            // 24 hours.
            val startInclusive = now.minusDays(days.toLong()).toInstant()
            val endExclusive = now.toInstant()
            RollingActivity(
                days = days,
                startInclusive = startInclusive,
                endExclusive = endExclusive,
                supportingEntryIds = entries.mapIndexedNotNull { entryIndex, entry ->
                    checkCancellation(entryIndex)
                    // The start and end are passed as a pair in (startInclusive, endExclusive)
                    // order; entries outside it contribute no ID.
                    entry.entryId.takeIf {
                        entry.sourceEntry.eventAt.inHalfOpenRange(startInclusive to endExclusive)
                    }
                },
            )
        }

    // Produces bucket, high-significance, category-concentration and rolling-activity candidates.
    // Each entry is put into five time buckets, and the bucket is combined with its trigger
    // category and with its matching category. Per-category totals serve as marginals for the
    // expected counts. Each aggregate keeps its entries in chronological order, which
    // `patternCandidate` relies on for first and last occurrence. An empty input returns no
    // candidates before any map is built.
    private fun temporalCandidates(
        entries: List<AnalysisEntry>,
        rollingActivity: List<RollingActivity>,
    ): List<PatternCandidate> {
        if (entries.isEmpty()) return emptyList()
        // Linked maps give a stable build order, but the final sort by canonical key decides the
        // output order.
        val bucketAggregates = linkedMapOf<String, TemporalAggregate>()
        val triggerJointAggregates = linkedMapOf<String, TemporalAggregate>()
        val matchingJointAggregates = linkedMapOf<String, TemporalAggregate>()
        val triggerMarginals = linkedMapOf<String, Int>()
        val matchingMarginals = linkedMapOf<String, Int>()
        // Unrated entries (significance 0) are left out, so high-significance rates use only rated
        // entries as the denominator.
        val ratedEntries = entries.filter { it.sourceEntry.significance.isRatedSignificance() }
        val totalHighSignificance = ratedEntries.count { it.sourceEntry.significance >= HIGH_SIGNIFICANCE_MINIMUM }

        entries.forEachIndexed { index, entry ->
            checkCancellation(index)
            // Each entry adds exactly one to its trigger category and one to its matching
            // category. A category's marginal is therefore its count over all entries, not per
            // bucket.
            triggerMarginals.merge(entry.triggerCategory.normalizedKey, 1, Int::plus)
            matchingMarginals.merge(entry.matchingCategory.normalizedKey, 1, Int::plus)
            // `temporalBuckets` returns one bucket from each of five families, so within a family
            // the bucket aggregates split the entries with no overlap.
            temporalBuckets(entry).forEachIndexed { bucketIndex, bucket ->
                checkCancellation(bucketIndex)
                bucketAggregates.getOrPut(bucket.aggregateKey) {
                    TemporalAggregate(bucket)
                }.entries += entry
                // The joint key joins the category key and the bucket key with a colon, giving one
                // aggregate per category and bucket pair.
                triggerJointAggregates.getOrPut(
                    "${entry.triggerCategory.normalizedKey}:${bucket.aggregateKey}",
                ) {
                    TemporalAggregate(
                        bucket = bucket,
                        categoryKey = entry.triggerCategory.normalizedKey,
                        categoryDisplay = entry.triggerCategory.displayName,
                    )
                }.entries += entry
                matchingJointAggregates.getOrPut(
                    "${entry.matchingCategory.normalizedKey}:${bucket.aggregateKey}",
                ) {
                    TemporalAggregate(
                        bucket = bucket,
                        categoryKey = entry.matchingCategory.normalizedKey,
                        categoryDisplay = entry.matchingCategory.displayName,
                    )
                }.entries += entry
            }
        }

        val candidates = mutableListOf<PatternCandidate>()
        bucketAggregates.values.forEachIndexed { index, aggregate ->
            checkCancellation(index)
            // Plain bucket candidates have no expected count or lift, and their sample size is the
            // whole population.
            candidates += aggregate.toPatternCandidate(
                canonicalKey = "temporal:${aggregate.bucket.aggregateKey}",
                displayLabel = aggregate.bucket.displayLabel,
                kind = PatternKind.Temporal,
                sampleSize = entries.size,
            )
            val rated = aggregate.entries.filterIndexed { entryIndex, entry ->
                checkCancellation(entryIndex)
                entry.sourceEntry.significance.isRatedSignificance()
            }
            val high = rated.filterIndexed { entryIndex, entry ->
                checkCancellation(entryIndex)
                entry.sourceEntry.significance >= HIGH_SIGNIFICANCE_MINIMUM
            }
            // The candidate needs at least one high entry, because `patternCandidate` reads the
            // first entry. A non-empty `high` also means the rated totals are non-zero, so the
            // division below is defined.
            if (high.isNotEmpty() && ratedEntries.isNotEmpty()) {
                // Expected = the bucket's rated count × the overall share of high ratings. For
                // example, 40 rated entries with 10 high give 0.25. A bucket with 8 rated entries
                // and 4 high then has an expected count of 2.0 and a lift of 2.0.
                val expected = rated.size.toDouble() * totalHighSignificance / ratedEntries.size
                candidates += patternCandidate(
                    canonicalKey =
                        "temporal:high_significance:${aggregate.bucket.aggregateKey}",
                    displayLabel =
                        "High significance in ${aggregate.bucket.displayLabel}",
                    kind = PatternKind.Significance,
                    entries = high,
                    sampleSize = rated.size,
                    expectedCount = expected,
                    lift = high.size / expected,
                )
            }
        }
        triggerJointAggregates.values.forEachIndexed { index, aggregate ->
            checkCancellation(index)
            // Joint aggregates are always created with a category key, and the same loop merges
            // that key into the marginals, so both lookups find a value.
            val marginal = requireNotNull(triggerMarginals[requireNotNull(aggregate.categoryKey)])
            // Every joint aggregate's bucket was also added to `bucketAggregates` in the same
            // iteration, so `getValue` cannot miss.
            val bucketTotal = bucketAggregates.getValue(aggregate.bucket.aggregateKey).entries.size
            candidates += aggregate.toConcentrationCandidate(
                family = "trigger_category",
                role = "trigger",
                categoryMarginal = marginal,
                bucketMarginal = bucketTotal,
                populationSize = entries.size,
            )
        }
        matchingJointAggregates.values.forEachIndexed { index, aggregate ->
            checkCancellation(index)
            val marginal = requireNotNull(matchingMarginals[requireNotNull(aggregate.categoryKey)])
            val bucketTotal = bucketAggregates.getValue(aggregate.bucket.aggregateKey).entries.size
            candidates += aggregate.toConcentrationCandidate(
                family = "matching_category",
                role = "matching",
                categoryMarginal = marginal,
                bucketMarginal = bucketTotal,
                populationSize = entries.size,
            )
        }

        // Entry IDs are unique after `prepare`, so no entry is overwritten in this map.
        val rollingEntriesById = linkedMapOf<String, AnalysisEntry>()
        entries.forEachIndexed { index, entry ->
            checkCancellation(index)
            rollingEntriesById[entry.entryId] = entry
        }
        // Empty rolling windows are skipped because `patternCandidate` needs at least one entry.
        // The IDs map back to entries in chronological order.
        rollingActivity.filter { it.count > 0 }.forEachIndexed { index, activity ->
            checkCancellation(index)
            candidates += patternCandidate(
                canonicalKey = "temporal:rolling:${activity.days}d",
                displayLabel = "Rolling ${activity.days}-day activity",
                kind = PatternKind.Temporal,
                entries = activity.supportingEntryIds.mapIndexed { supportIndex, entryId ->
                    checkCancellation(supportIndex)
                    rollingEntriesById.getValue(entryId)
                },
                sampleSize = entries.size,
            )
        }
        cancellationCheck()
        return candidates.sortedBy { it.canonicalKey }.ownedImmutableList()
    }

    // Scores how much a category concentrates in a bucket against what independence predicts.
    // Expected = bucket total × category total / population. For example, 100 entries, 20 in the
    // weekend bucket and 30 with trigger X give an expected 6. If 12 weekend entries have trigger
    // X, the lift is 2.0. The joint aggregate holds at least one entry, so both marginals are at
    // least 1 and the expected count is positive.
    private fun TemporalAggregate.toConcentrationCandidate(
        family: String,
        role: String,
        categoryMarginal: Int,
        bucketMarginal: Int,
        populationSize: Int,
    ): PatternCandidate {
        val expected = bucketMarginal.toDouble() * categoryMarginal / populationSize
        val categoryKey = requireNotNull(categoryKey)
        val bucketKey = bucket.aggregateKey
        return patternCandidate(
            canonicalKey =
                "temporal:$family:$categoryKey:$bucketKey",
            displayLabel =
                "${requireNotNull(categoryDisplay)} $role in ${bucket.displayLabel}",
            kind = PatternKind.Temporal,
            entries = entries,
            sampleSize = bucketMarginal,
            expectedCount = expected,
            lift = entries.size / expected,
        )
    }

    // Summarises the gaps between consecutive sorted entries. Fewer than two entries give no gaps,
    // so all four values are null. Gaps are never negative because the list is sorted, and entries
    // sharing a timestamp produce zero gaps.
    private fun intervalSummary(entries: List<AnalysisEntry>): IntervalSummary {
        if (entries.size < 2) {
            return IntervalSummary(null, null, null, null)
        }
        val intervals = ArrayList<Duration>(entries.size - 1)
        for (index in 0 until entries.lastIndex) {
            checkCancellation(index)
            intervals += Duration.between(
                entries[index].sourceEntry.eventAt,
                entries[index + 1].sourceEntry.eventAt,
            )
        }
        // `ordered` is used for the median, minimum and maximum. The sum below uses the unsorted
        // gaps, which gives the same total.
        val ordered = intervals.sorted()
        cancellationCheck()
        // Summing nanoseconds in BigInteger keeps a total over many long gaps from overflowing a
        // Long.
        var nanosTotal = BigInteger.ZERO
        for ((index, interval) in intervals.withIndex()) {
            checkCancellation(index)
            nanosTotal += interval.toBigIntegerNanos()
        }
        val mean = durationFromNanos(divideRounded(nanosTotal, intervals.size))
        val middle = ordered.size / 2
        // With an even number of gaps, the median is the mean of the two middle gaps. For example,
        // 1 h, 2 h, 4 h and 5 h give 3 h.
        val median =
            if (ordered.size % 2 == 1) {
                ordered[middle]
            } else {
                durationFromNanos(
                    divideRounded(
                        ordered[middle - 1]
                            .toBigIntegerNanos() + ordered[middle].toBigIntegerNanos(),
                        2,
                    ),
                )
            }
        return IntervalSummary(
            mean,
            median,
            ordered.first(),
            ordered.last(),
        )
    }

    // Finds at most one burst per window length in `policy.burstWindows` and drops window lengths
    // with no qualifying burst.
    private fun burstCandidates(entries: List<AnalysisEntry>): List<BurstCandidate> {
        if (entries.size < MINIMUM_BURST_ENTRIES) return emptyList()
        val analysisSpan = Duration.between(
            entries.first().sourceEntry.eventAt,
            entries.last().sourceEntry.eventAt,
        )
        // If all entries share one timestamp, the span is zero and the baseline would divide by
        // zero, so no bursts are reported.
        if (analysisSpan.isZero) return emptyList()
        return policy.burstWindows.mapIndexedNotNull { windowIndex, window ->
            checkCancellation(windowIndex)
            bestBurstForWindow(entries, analysisSpan, window)
        }.sortedBy { it.canonicalKey }.ownedImmutableList()
    }

    // The baseline is the count a window of this length would hold if the entries were spread
    // evenly over the whole span; it is capped at all entries once the window reaches the span.
    // For example, 60 entries over 30 days with a 1-day window give a baseline of 2.0. A window
    // holding 5 entries then has a lift of 2.5. Each candidate window starts at an entry's
    // timestamp, and two pointers find its end.
    private fun bestBurstForWindow(
        entries: List<AnalysisEntry>,
        analysisSpan: Duration,
        window: Duration,
    ): BurstCandidate? {
        val baseline = entries.size * (
            window.toDoubleSeconds() / analysisSpan.toDoubleSeconds()
        ).coerceAtMost(1.0)
        // A non-positive baseline would make every lift undefined or negative, so that window
        // length yields nothing.
        if (baseline <= 0.0) return null
        var endExclusive = 0
        var best: BurstObservation? = null
        for (startInclusive in entries.indices) {
            checkCancellation(startInclusive)
            // Keeps the end pointer from trailing the start, so `count` is never negative. Because
            // the pointer only moves forward, the scan is linear in the entries.
            if (endExclusive < startInclusive) endExclusive = startInclusive
            val windowStart = entries[startInclusive].sourceEntry.eventAt
            val windowEnd = windowStart.plus(window)
            // An entry exactly at `windowEnd` falls outside the window, because the comparison is
            // strict.
            while (
                endExclusive < entries.size &&
                entries[endExclusive].sourceEntry.eventAt < windowEnd
            ) {
                endExclusive += 1
            }
            val count = endExclusive - startInclusive
            if (count < MINIMUM_BURST_ENTRIES) continue
            val lift = count / baseline
            // The tolerance lets a lift that equals the minimum, apart from floating-point
            // rounding, still count.
            if (lift + FLOAT_TOLERANCE < MINIMUM_BURST_LIFT) continue
            val observation = BurstObservation(
                startIndex = startInclusive,
                endIndex = endExclusive,
                startInclusive = windowStart,
                endExclusive = windowEnd,
                lift = lift,
            )
            val currentBest = best
            // Candidates are ranked by `isBetterThan`, which makes the choice independent of scan
            // order.
            if (
                currentBest == null ||
                observation.isBetterThan(currentBest, entries, cancellationCheck)
            ) {
                best = observation
            }
        }
        val selected = best ?: return null
        val burstEntries = entries.subList(selected.startIndex, selected.endIndex)
        val firstObserved = burstEntries.first().sourceEntry.eventAt
        val lastObserved = burstEntries.last().sourceEntry.eventAt
        // The key combines the window length and the window's start instant, so the same data
        // gives the same key on every run.
        val canonicalKey =
            "burst:${window.durationKey()}:${selected.startInclusive.instantKey()}"
        return BurstCandidate(
            canonicalKey = canonicalKey,
            window = window,
            startInclusive = selected.startInclusive,
            endExclusive = selected.endExclusive,
            metrics = PatternMetrics(
                observedCount = burstEntries.size,
                expectedCount = baseline,
                lift = selected.lift,
                sampleSize = entries.size,
                firstOccurrence = firstObserved,
                lastOccurrence = lastObserved,
                recurrenceSpanDays = Duration.between(firstObserved, lastObserved).toDays(),
            ),
            supportingEntryIds = burstEntries.mapIndexed { index, entry ->
                checkCancellation(index)
                entry.entryId
            },
            stageCeiling = conservativeStageCeiling(burstEntries.size, entries.size),
        )
    }

    // For each window length in `policy.trendWindowsDays`, compares the previous period [now − 2d,
    // now − d) with the current period [now − d, now). For example, 14 days compares days 28 to 14
    // before now with the last 14 days. Both periods need at least 5 entries. Output is ordered by
    // window length, then metric, then key.
    private fun trendCandidates(
        entries: List<AnalysisEntry>,
        now: ZonedDateTime,
    ): List<TrendCandidate> =
        policy.trendWindowsDays.flatMapIndexed { windowIndex, windowDays ->
            checkCancellation(windowIndex)
            val currentEnd = now.toInstant()
            val currentStart = now.minusDays(windowDays.toLong()).toInstant()
            val previousStart = now.minusDays(windowDays * 2L).toInstant()
            val previous = mutableListOf<AnalysisEntry>()
            val current = mutableListOf<AnalysisEntry>()
            entries.forEachIndexed { entryIndex, entry ->
                checkCancellation(entryIndex)
                val eventAt = entry.sourceEntry.eventAt
                when {
                    // An entry goes into the first period that contains it; entries outside both
                    // periods are ignored.
                    eventAt.inHalfOpenRange(previousStart to currentStart) -> previous += entry
                    eventAt.inHalfOpenRange(currentStart to currentEnd) -> current += entry
                }
            }
            if (previous.size < 5 || current.size < 5) {
                emptyList()
            } else {
                trendCandidatesForWindow(
                    TrendComparison(
                        windowDays = windowDays,
                        previousStartInclusive = previousStart,
                        currentStartInclusive = currentStart,
                        currentEndExclusive = currentEnd,
                        previous = previous,
                        current = current,
                    ),
                )
            }
        }.also { cancellationCheck() }.sortedWith(
            compareBy<TrendCandidate> { it.windowDays }
                .thenBy { it.metric }
                .thenBy { it.canonicalKey },
        ).ownedImmutableList()

    // Emits, where they pass `trendCandidate`, these candidates in turn: total entries, each
    // trigger category's share, each matching category's share, the high-significance share among
    // rated entries, and each theme's share.
    private fun trendCandidatesForWindow(
        comparison: TrendComparison,
    ): List<TrendCandidate> {
        val candidates = mutableListOf<TrendCandidate>()
        // Total entries skip the proportion test, because support and total are the same lists and
        // only the absolute change matters.
        trendCandidate(
            comparison = comparison,
            metric = TrendMetric.TotalEntries,
            subjectKey = null,
            displayLabel = "Total entries",
            previousSupport = comparison.previous,
            currentSupport = comparison.current,
            requireProportionChange = false,
        )?.let(candidates::add)

        categoryTrendAggregates(comparison) { it.triggerCategory }.forEachIndexed {
            index,
            aggregate ->
            checkCancellation(index)
            trendCandidate(
                comparison = comparison,
                metric = TrendMetric.TriggerCategoryProportion,
                subjectKey = aggregate.normalizedKey,
                displayLabel = aggregate.displayLabel,
                previousSupport = aggregate.previous,
                currentSupport = aggregate.current,
            )?.let(candidates::add)
        }

        categoryTrendAggregates(comparison) { it.matchingCategory }.forEachIndexed {
            index,
            aggregate ->
            checkCancellation(index)
            trendCandidate(
                comparison = comparison,
                metric = TrendMetric.MatchingCategoryProportion,
                subjectKey = aggregate.normalizedKey,
                displayLabel = aggregate.displayLabel,
                previousSupport = aggregate.previous,
                currentSupport = aggregate.current,
            )?.let(candidates::add)
        }
        // Restricts both periods to rated entries, so the high-significance share and that
        // candidate's totals and mean significance use rated entries only.
        val ratedComparison = comparison.copy(
            previous = comparison.previous.filter {
                it.sourceEntry.significance.isRatedSignificance()
            },
            current = comparison.current.filter {
                it.sourceEntry.significance.isRatedSignificance()
            },
        )
        // Applies the same minimum of 5 per period as the unfiltered comparison, now to the rated
        // subsets.
        if (
            ratedComparison.previous.size >= 5 &&
            ratedComparison.current.size >= 5
        ) {
            trendCandidate(
                comparison = ratedComparison,
                metric = TrendMetric.HighSignificanceProportion,
                subjectKey = "4-5",
                displayLabel = "High significance",
                previousSupport = ratedComparison.previous.filterIndexed { index, entry ->
                    checkCancellation(index)
                    entry.sourceEntry.significance >= HIGH_SIGNIFICANCE_MINIMUM
                },
                currentSupport = ratedComparison.current.filterIndexed { index, entry ->
                    checkCancellation(index)
                    entry.sourceEntry.significance >= HIGH_SIGNIFICANCE_MINIMUM
                },
            )?.let(candidates::add)
        }
        themeTrendAggregates(comparison).forEachIndexed { themeIndex, aggregate ->
            checkCancellation(themeIndex)
            // A theme is tested only when its occurrences in both periods together reach the
            // policy's association minimum.
            if (
                aggregate.previous.size + aggregate.current.size >=
                policy.associationMinimumOccurrences
            ) {
                trendCandidate(
                    comparison = comparison,
                    metric = TrendMetric.ThemeProportion,
                    subjectKey = aggregate.normalizedKey,
                    displayLabel = aggregate.displayLabel,
                    previousSupport = aggregate.previous,
                    currentSupport = aggregate.current,
                )?.let(candidates::add)
            }
        }
        return candidates
    }

    // Returns null unless the support counts of the two periods differ by at least 3. When
    // `requireProportionChange` is set, `proportionsDiffer` must also accept support over total
    // for each period. For example, 4 of 20 before and 9 of 25 now differ by 5, so this case
    // reaches the proportion test. Mean significance is taken over each whole period, not over the
    // supporting entries.
    private fun trendCandidate(
        comparison: TrendComparison,
        metric: TrendMetric,
        subjectKey: String?,
        displayLabel: String,
        previousSupport: List<AnalysisEntry>,
        currentSupport: List<AnalysisEntry>,
        requireProportionChange: Boolean = true,
    ): TrendCandidate? {
        val previousSignificance = meanSignificance(comparison.previous)
        val currentSignificance = meanSignificance(comparison.current)
        if (abs(previousSupport.size - currentSupport.size) < 3) return null
        if (
            requireProportionChange &&
            !proportionsDiffer(
                previousSupport.size,
                comparison.previous.size,
                currentSupport.size,
                comparison.current.size,
            )
        ) {
            return null
        }
        // Only subject-based metrics get a key suffix; the total-entries key ends at the metric.
        val subjectSuffix = subjectKey?.let { ":${it.toCanonicalSegment()}" }.orEmpty()
        return TrendCandidate(
            canonicalKey = "trend:${comparison.windowDays}d:${trendMetricKey(metric)}" +
                subjectSuffix,
            windowDays = comparison.windowDays,
            metric = metric,
            subjectKey = subjectKey,
            displayLabel = displayLabel,
            previousStartInclusive = comparison.previousStartInclusive,
            currentStartInclusive = comparison.currentStartInclusive,
            currentEndExclusive = comparison.currentEndExclusive,
            previousCount = previousSupport.size,
            currentCount = currentSupport.size,
            previousTotalCount = comparison.previous.size,
            currentTotalCount = comparison.current.size,
            previousMeanSignificance = previousSignificance,
            currentMeanSignificance = currentSignificance,
            previousSupportingEntryIds = previousSupport.mapIndexed { index, entry ->
                checkCancellation(index)
                entry.entryId
            },
            currentSupportingEntryIds = currentSupport.mapIndexed { index, entry ->
                checkCancellation(index)
                entry.entryId
            },
        )
    }

    // Gives each entry exactly one value, its category as chosen by `feature`.
    private fun categoryTrendAggregates(
        comparison: TrendComparison,
        feature: (AnalysisEntry) -> IdentityFeature,
    ): List<TrendTargetAggregate> =
        comparison.trendTargetAggregates { entry ->
            val value = feature(entry)
            listOf(TrendTargetValue(value.normalizedKey, value.displayName))
        }

    // An entry with a repeated theme is counted once for that theme.
    private fun themeTrendAggregates(
        comparison: TrendComparison,
    ): List<TrendTargetAggregate> =
        comparison.trendTargetAggregates { entry ->
            entry.combinedText.themes
                .distinctBy { it.stableKey }
                .map { theme ->
                    TrendTargetValue(theme.stableKey, theme.displayName)
                }
        }

    // Groups each period's entries by target key. A key seen in only one period keeps an empty
    // list for the other. The display label comes from the first value seen for the key. Sorting
    // by key makes the candidate order deterministic.
    private fun TrendComparison.trendTargetAggregates(
        values: (AnalysisEntry) -> List<TrendTargetValue>,
    ): List<TrendTargetAggregate> {
        val aggregates = linkedMapOf<String, TrendTargetAggregate>()
        previous.forEachIndexed { entryIndex, entry ->
            checkCancellation(entryIndex)
            // Deduplicating by key keeps one entry from joining the same aggregate twice in a
            // period.
            values(entry).distinctBy { it.normalizedKey }.forEachIndexed { index, value ->
                checkCancellation(index)
                aggregates.getOrPut(value.normalizedKey) {
                    TrendTargetAggregate(value.normalizedKey, value.displayLabel)
                }.previous += entry
            }
        }
        current.forEachIndexed { entryIndex, entry ->
            checkCancellation(entryIndex)
            values(entry).distinctBy { it.normalizedKey }.forEachIndexed { index, value ->
                checkCancellation(index)
                aggregates.getOrPut(value.normalizedKey) {
                    TrendTargetAggregate(value.normalizedKey, value.displayLabel)
                }.current += entry
            }
        }
        cancellationCheck()
        return aggregates.values.sortedBy { it.normalizedKey }
    }

    // Splits [now − (N + 1) × 7 days, now) into N + 1 consecutive 7-day windows, where N is the
    // history count. The last window is current and the others are history. The robust z-score is
    // |current − median| / (MAD_SCALE × MAD). For example, a historical median of 3, a MAD of 0.5
    // and a current count of 9 score 6 / 0.7413 ≈ 8.09, which passes the default threshold of 3.5.
    private fun anomalyCandidates(
        entries: List<AnalysisEntry>,
        now: ZonedDateTime,
    ): List<AnomalyCandidate> {
        if (entries.isEmpty()) return emptyList()
        val windowLength = ANOMALY_WINDOW
        val windowDays = windowLength.toDays()
        val totalWindows = anomalyHistoryWindowCount + 1
        // Days are subtracted in the analysis zone, so window edges keep local clock time.
        val oldest = now.minusDays(totalWindows * windowDays).toInstant()
        val newestEnd = now.toInstant()
        // Gives N + 2 boundaries, from `oldest` to `now`; window i covers [boundaries[i],
        // boundaries[i + 1]).
        val boundaries = (0..totalWindows).mapIndexed { index, _ ->
            checkCancellation(index)
            now.minusDays((totalWindows - index) * windowDays).toInstant()
        }
        val counts = List(totalWindows) { mutableListOf<AnalysisEntry>() }
        // The entries are sorted, so the window offset only moves forward, and one pass assigns
        // every entry in range.
        var offset = 0
        entries.forEachIndexed { index, entry ->
            checkCancellation(index)
            val eventAt = entry.sourceEntry.eventAt
            // `..<` builds an open-ended range, so an entry at exactly `now` is excluded, and
            // entries before `oldest` or in the future are skipped.
            if (eventAt !in oldest..<newestEnd) return@forEachIndexed
            while (
                offset < totalWindows - 1 &&
                eventAt >= boundaries[offset + 1]
            ) {
                offset += 1
            }
            counts[offset] += entry
        }
        val historical = counts.dropLast(1)
        val historicalCounts = historical.map { it.size }
        val current = counts.last()
        val activeHistorical = historicalCounts.count { it > 0 }
        // Too little current activity or too few active historical windows means no anomaly is
        // reported.
        if (
            current.size < anomalyMinimumCurrentActivity ||
            activeHistorical < anomalyMinimumActiveHistoricalWindows
        ) {
            return emptyList()
        }
        val median = historicalCounts.map { it.toDouble() }.median()
        val mad = historicalCounts
            .map { abs(it - median) }
            .median()
        // A zero MAD would divide by zero in the score, so no anomaly is reported.
        if (mad == 0.0) return emptyList()
        val score = abs(current.size - median) / (MAD_SCALE * mad)
        if (score + FLOAT_TOLERANCE < anomalyZThreshold) return emptyList()
        // The current window is the last pair of boundaries, ending at `now`.
        val currentStart = boundaries[boundaries.lastIndex - 1]
        val currentEnd = boundaries.last()
        return listOf(
            AnomalyCandidate(
                canonicalKey =
                    "anomaly:activity:${windowLength.durationKey()}:" +
                        currentStart.instantKey(),
                window = windowLength,
                startInclusive = currentStart,
                endExclusive = currentEnd,
                observedCount = current.size,
                baselineMedian = median,
                medianAbsoluteDeviation = mad,
                robustZScore = score,
                historicalWindowCounts = historicalCounts,
                supportingEntryIds = current.mapIndexed { index, entry ->
                    checkCancellation(index)
                    entry.entryId
                },
            ),
        )
    }

    // Looks at each pair of consecutive sorted entries. For each SequenceWindow whose duration
    // (null means no limit) covers the gap, it counts a transition from the first entry's trigger
    // category to the second's. Expected = transitions out of the source category × transitions
    // into the target category / eligible transitions. For example, 50 eligible, 10 out of A and
    // 15 into B give an expected 3. Six A→B transitions then give a lift of 2.0.
    private fun sequenceCandidates(entries: List<AnalysisEntry>): List<SequenceCandidate> {
        // The pair loop needs at least two entries, and the policy's robustness minimum may
        // require more.
        if (entries.size < policy.robustnessMinimumEntries || entries.size < 2) {
            return emptyList()
        }
        val observations = SequenceWindow.entries.associateWith {
            linkedMapOf<SequenceKey, SequenceAggregate>()
        }
        val fromMarginals = SequenceWindow.entries.associateWith {
            linkedMapOf<String, Int>()
        }
        val toMarginals = SequenceWindow.entries.associateWith {
            linkedMapOf<String, Int>()
        }
        val eligibleTotals = SequenceWindow.entries.associateWithTo(mutableMapOf()) { 0 }

        for (index in 0 until entries.lastIndex) {
            checkCancellation(index)
            val source = entries[index]
            val target = entries[index + 1]
            val elapsed = Duration.between(
                source.sourceEntry.eventAt,
                target.sourceEntry.eventAt,
            )
            for ((windowIndex, window) in SequenceWindow.entries.withIndex()) {
                checkCancellation(windowIndex)
                val windowDuration = window.duration
                // A gap equal to the window duration still counts, because the comparison is
                // strict.
                if (windowDuration != null && elapsed > windowDuration) continue
                val fromKey = source.triggerCategory.normalizedKey
                val toKey = target.triggerCategory.normalizedKey
                val key = SequenceKey(fromKey, toKey)
                observations.getValue(window).getOrPut(key) {
                    SequenceAggregate(fromKey, toKey)
                }.transitions += SequenceTransition(source, target)
                fromMarginals.getValue(window).merge(fromKey, 1, Int::plus)
                toMarginals.getValue(window).merge(toKey, 1, Int::plus)
                // Every window was seeded with 0 above, so the lookup always finds a value.
                eligibleTotals[window] = requireNotNull(eligibleTotals[window]) + 1
            }
        }

        val candidates = mutableListOf<SequenceCandidate>()
        SequenceWindow.entries.forEachIndexed { windowIndex, window ->
            checkCancellation(windowIndex)
            val eligibleTotal = requireNotNull(eligibleTotals[window])
            // A window with no eligible transitions would divide by zero in the expected count, so
            // it is skipped.
            if (eligibleTotal == 0) return@forEachIndexed
            observations.getValue(window).values.forEachIndexed { aggregateIndex, aggregate ->
                checkCancellation(aggregateIndex)
                // Pairs observed fewer times than `sequenceMinimumTransitions` produce no
                // candidate.
                if (aggregate.transitions.size < sequenceMinimumTransitions) return@forEachIndexed
                val fromMarginal = requireNotNull(
                    fromMarginals.getValue(window)[aggregate.fromKey],
                )
                val toMarginal = requireNotNull(toMarginals.getValue(window)[aggregate.toKey])
                val expected = toMarginal.toDouble() * fromMarginal / eligibleTotal
                if (expected <= 0.0) return@forEachIndexed
                // Transitions are appended in chronological order, so these are the earliest
                // source and the latest target.
                val firstEvidence = aggregate.transitions
                    .first().source.sourceEntry.eventAt
                val lastEvidence = aggregate.transitions
                    .last().target.sourceEntry.eventAt
                candidates += SequenceCandidate(
                    canonicalKey =
                        "sequence:${sequenceWindowKey(window)}:" +
                            "${aggregate.fromKey.toCanonicalSegment()}:" +
                            aggregate.toKey.toCanonicalSegment(),
                    fromCategoryKey = aggregate.fromKey,
                    toCategoryKey = aggregate.toKey,
                    window = window,
                    observedTransitions = aggregate.transitions.size,
                    eligibleTransitionCount = eligibleTotal,
                    expectedTransitions = expected,
                    lift = aggregate.transitions.size / expected,
                    firstOccurrence = firstEvidence,
                    lastOccurrence = lastEvidence,
                    evidencePairs = aggregate.transitions.mapIndexed { transitionIndex, t ->
                        checkCancellation(transitionIndex)
                        SequenceEvidence(t.source.entryId, t.target.entryId)
                    },
                    stageCeiling = EvidenceStage.Emerging,
                )
            }
        }
        cancellationCheck()
        return candidates.sortedBy { it.canonicalKey }.ownedImmutableList()
    }

    // Returns one bucket from each of five families: hour, time of day, ISO weekday, weekday or
    // weekend, and month. The month label uses Locale.ROOT, so it does not depend on the device
    // locale.
    private fun temporalBuckets(entry: AnalysisEntry): List<TemporalBucket> =
        listOf(
            TemporalBucket("hour:${entry.hour}", "Hour ${entry.hour}"),
            TemporalBucket(
                "time_of_day:${entry.timeOfDayBucket.storageKey}",
                entry.timeOfDayBucket.name,
            ),
            TemporalBucket(
                "iso_weekday:${entry.isoWeekday}",
                "ISO weekday ${entry.isoWeekday}",
            ),
            TemporalBucket(
                if (entry.isWeekend) "day_type:weekend" else "day_type:weekday",
                if (entry.isWeekend) "Weekend" else "Weekday",
            ),
            TemporalBucket(
                "month:${entry.month.name.lowercase()}",
                entry.month.getDisplayName(TextStyle.FULL, Locale.ROOT),
            ),
        )

    // Builds a bucket candidate with no expected count or lift.
    private fun TemporalAggregate.toPatternCandidate(
        canonicalKey: String,
        displayLabel: String,
        kind: PatternKind,
        sampleSize: Int,
    ): PatternCandidate =
        patternCandidate(
            canonicalKey = canonicalKey,
            displayLabel = displayLabel,
            kind = kind,
            entries = entries,
            sampleSize = sampleSize,
        )

    // `entries` must be non-empty, because `first()` throws on an empty list. It must also be in
    // chronological order, so that first and last are the earliest and latest occurrences. The
    // span is in whole days, truncated: 36 hours gives 1. Only the Significance kind goes to the
    // Significance section.
    private fun patternCandidate(
        canonicalKey: String,
        displayLabel: String,
        kind: PatternKind,
        entries: List<AnalysisEntry>,
        sampleSize: Int,
        expectedCount: Double? = null,
        lift: Double? = null,
    ): PatternCandidate {
        val firstObserved = entries.first().sourceEntry.eventAt
        val lastObserved = entries.last().sourceEntry.eventAt
        return PatternCandidate(
            canonicalKey = canonicalKey,
            displayLabel = displayLabel,
            kind = kind,
            section =
                if (kind == PatternKind.Significance) {
                    PatternSection.Significance
                } else {
                    PatternSection.TimePatterns
                },
            metrics = PatternMetrics(
                observedCount = entries.size,
                expectedCount = expectedCount,
                lift = lift,
                sampleSize = sampleSize,
                firstOccurrence = firstObserved,
                lastOccurrence = lastObserved,
                recurrenceSpanDays = Duration.between(firstObserved, lastObserved).toDays(),
            ),
            supportingEntryIds = entries.mapIndexed { index, entry ->
                checkCancellation(index)
                entry.entryId
            },
            stageCeiling = conservativeStageCeiling(entries.size, sampleSize),
        )
    }

    // Returns Emerging only when both the observed count and the sample size reach their policy
    // minimums; otherwise it returns Observed.
    private fun conservativeStageCeiling(
        observedCount: Int,
        sampleSize: Int,
    ): EvidenceStage =
        if (
            observedCount >= policy.associationMinimumOccurrences &&
            sampleSize >= policy.preliminaryMinimumEntries
        ) {
            EvidenceStage.Emerging
        } else {
            EvidenceStage.Observed
        }

    // Averages rated significance only and returns null when no entry is rated, so an unrated
    // entry does not pull the mean toward 0.
    private fun meanSignificance(entries: List<AnalysisEntry>): Double? {
        var sum = 0.0
        var count = 0
        entries.forEachIndexed { index, entry ->
            checkCancellation(index)
            if (entry.sourceEntry.significance.isRatedSignificance()) {
                sum += entry.sourceEntry.significance
                count += 1
            }
        }
        return if (count > 0) sum / count else null
    }

    // Runs on index 0 and every 64th index after it, so each loop checks at its first iteration.
    private fun checkCancellation(index: Int) {
        if (index % CANCELLATION_CHECK_INTERVAL == 0) {
            cancellationCheck()
        }
    }

    private companion object {
        const val CANCELLATION_CHECK_INTERVAL = 64
        const val DEFAULT_SEQUENCE_MINIMUM_TRANSITIONS = 4
        const val DEFAULT_ANOMALY_HISTORY_WINDOW_COUNT = 6
        const val DEFAULT_ANOMALY_MINIMUM_CURRENT_ACTIVITY = 3
        const val DEFAULT_ANOMALY_Z_THRESHOLD = 3.5
        const val MINIMUM_BURST_ENTRIES = 3
        const val MINIMUM_BURST_LIFT = 2.0
        const val HIGH_SIGNIFICANCE_MINIMUM = 4
        const val FLOAT_TOLERANCE = 1e-12
        /**
         * 1.4826 is the usual factor that makes a MAD comparable to a standard deviation for
         * normally distributed data.
         */
        const val MAD_SCALE = 1.4826
        val ROLLING_ACTIVITY_DAYS = listOf(7, 30)
        val ANOMALY_WINDOW: Duration = Duration.ofDays(7)
    }

    private data class TemporalBucket(
        val aggregateKey: String,
        val displayLabel: String,
    )

    // `categoryKey` and `categoryDisplay` stay null for plain bucket aggregates and are set for
    // category and bucket pairs.
    private data class TemporalAggregate(
        val bucket: TemporalBucket,
        val categoryKey: String? = null,
        val categoryDisplay: String? = null,
        val entries: MutableList<AnalysisEntry> = mutableListOf(),
    )

    // Indices point into the chronological list, and `endIndex` is exclusive.
    private data class BurstObservation(
        val startIndex: Int,
        val endIndex: Int,
        val startInclusive: Instant,
        val endExclusive: Instant,
        val lift: Double,
    ) {
        /**
         * Ranks bursts by more entries, then higher lift (beyond the tolerance), then earlier
         * start. Last, it compares their entry IDs, joined with a NUL separator,
         * lexicographically, and the smaller string wins. The last step only matters for distinct
         * windows that start at the same instant.
         */
        fun isBetterThan(
            other: BurstObservation,
            entries: List<AnalysisEntry>,
            cancellationCheck: () -> Unit,
        ): Boolean {
            val count = endIndex - startIndex
            val otherCount = other.endIndex - other.startIndex
            if (count != otherCount) return count > otherCount
            if (abs(lift - other.lift) > FLOAT_TOLERANCE) return lift > other.lift
            if (startInclusive != other.startInclusive) {
                return startInclusive < other.startInclusive
            }
            val current = entries.subList(startIndex, endIndex).mapIndexed { index, entry ->
                if (index % CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
                entry.entryId
            }.joinToString(separator = "\u0000")
            val challenger = entries.subList(other.startIndex, other.endIndex)
                .mapIndexed { index, entry ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) cancellationCheck()
                    entry.entryId
                }
                .joinToString(separator = "\u0000")
            return current < challenger
        }
    }

    // Key for one from and to category pair within a sequence window.
    private data class SequenceKey(
        val fromKey: String,
        val toKey: String,
    )

    private data class SequenceTransition(
        val source: AnalysisEntry,
        val target: AnalysisEntry,
    )

    // Collects the transitions observed for one category pair, in chronological order.
    private data class SequenceAggregate(
        val fromKey: String,
        val toKey: String,
        val transitions: MutableList<SequenceTransition> = mutableListOf(),
    )

    // One trend window's periods and the entries that fall in each of them.
    internal data class TrendComparison(
        val windowDays: Int,
        val previousStartInclusive: Instant,
        val currentStartInclusive: Instant,
        val currentEndExclusive: Instant,
        val previous: List<AnalysisEntry>,
        val current: List<AnalysisEntry>,
    )

    // One category or theme's entries in the previous and current periods.
    internal data class TrendTargetAggregate(
        val normalizedKey: String,
        val displayLabel: String,
        val previous: MutableList<AnalysisEntry> = mutableListOf(),
        val current: MutableList<AnalysisEntry> = mutableListOf(),
    )

    // One key and label pair that an entry contributes to trend grouping.
    private data class TrendTargetValue(
        val normalizedKey: String,
        val displayLabel: String,
    )
}
