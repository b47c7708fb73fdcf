/*
 * Builds an AnalysisSnapshot of counts, averages and distributions from a list of
 * SynchronicityEntry values in a single pass. analyze moves the work onto the injected dispatcher,
 * copies the input while checking for cancellation, and then hands the copy to analyzeSnapshot.
 * analyzeSnapshot validates significance and fills several count maps and running totals. It keeps
 * a bounded priority queue of recent high-significance entries, then turns each map into sorted
 * items or fixed-order buckets. The clock and analysisZone fix "today" for the week and month
 * windows, and the locale fixes where a week starts.
 */
package com.meldelia.app.core.analysis

import com.meldelia.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.model.isSpecified
import com.meldelia.app.core.validation.normalizeIdentity
import java.math.BigInteger
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Collections
import java.util.Locale
import java.util.PriorityQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The clock, analysisZone and locale decide only the week and month windows; per-entry hours and
 * weekdays use each entry's own zone instead.
 */
public class DefaultSynchronicityAnalyzer(
    private val clock: Clock,
    private val analysisZone: ZoneId,
    private val locale: Locale,
    private val dispatcher: CoroutineDispatcher,
) : SynchronicityAnalyzer {

    override suspend fun analyze(entries: List<SynchronicityEntry>): AnalysisSnapshot {
        return withContext(dispatcher) {
            // Every later step reads a private read-only copy, never the caller's list.
            val entrySnapshot = snapshotEntries(entries)
            analyzeSnapshot(entrySnapshot)
        }
    }

    private suspend fun snapshotEntries(entries: List<SynchronicityEntry>): List<SynchronicityEntry> {
        val snapshot = ArrayList<SynchronicityEntry>(entries.size)
        for (entry in entries) {
            // Checking on every element lets a cancelled caller stop copying a long list early.
            currentCoroutineContext().ensureActive()
            snapshot.add(entry)
        }
        return Collections.unmodifiableList(snapshot)
    }

    private suspend fun analyzeSnapshot(entries: List<SynchronicityEntry>): AnalysisSnapshot {
        // Zero marks an unrated entry; any other value failing isRatedSignificance throws
        // IllegalArgumentException before anything is counted.
        require(entries.all { entry ->
            entry.significance == 0 || entry.significance.isRatedSignificance()
        }) {
            "Entry significance must be unrated or within 1 through 5"
        }

        // "Today" comes from the clock in analysisZone, so the same entries can fall into
        // different weeks or months depending on that zone.
        val today = clock.instant().atZone(analysisZone).toLocalDate()
        val currentWeek = currentWeekBounds(today)
        val currentMonth = currentMonthBounds(today)
        val tagCounts = linkedMapOf<String, MutableTagCount>()
        // Seeding every key with zero lets increment count only known keys and makes toBuckets
        // report empty keys as 0 rather than omitting them.
        val typeCounts = zeroCountMap(SynchronicityType.entries)
        val customTypeCounts = linkedMapOf<String, MutableTypeCount>()
        val witnessCounts = linkedMapOf<String, MutableWitnessCount>()
        val timeOfDayCounts = zeroCountMap(TimeOfDayBucket.entries)
        // Keys are ISO day-of-week values, 1 for Monday through 7 for Sunday, matching
        // dayOfWeek.value below.
        val weekdayCounts = zeroCountMap((1..DAYS_PER_WEEK).toList())
        val timeGapCounts = zeroCountMap(SPECIFIED_TIME_GAP_CATEGORIES)
        val significanceCounts = zeroCountMap(RATED_SIGNIFICANCE_RANGE.toList())
        // CANONICAL_ENTRY_ORDER puts the newest entry first, so reversing it makes the queue head
        // the oldest entry kept.
        val recentComparator = CANONICAL_ENTRY_ORDER.reversed()
        val recentHighSignificance = PriorityQueue(RECENT_HIGH_SIGNIFICANCE_LIMIT, recentComparator)

        var thisWeekCount = 0
        var thisMonthCount = 0
        var significanceSum = 0L
        var significanceRatedCount = 0
        var specifiedTimeGapCount = 0
        // Nanoseconds are summed in BigInteger because a Long total overflows once the summed gaps
        // exceed roughly 292 years.
        var customDurationTotalNanos = BigInteger.ZERO
        var customDurationCount = 0

        for (entry in entries) {
            currentCoroutineContext().ensureActive()
            // Both windows are half-open, so an event exactly at endExclusive belongs to the next
            // period.
            if (entry.eventAt >= currentWeek.start && entry.eventAt < currentWeek.endExclusive) {
                thisWeekCount += 1
            }
            if (entry.eventAt >= currentMonth.start && entry.eventAt < currentMonth.endExclusive) {
                thisMonthCount += 1
            }
            // Unrated entries are left out of the average, the significance buckets and the
            // recent-high list.
            if (entry.significance.isRatedSignificance()) {
                significanceSum += entry.significance
                significanceRatedCount += 1
                increment(significanceCounts, entry.significance)
                // With a minimum of 4, only entries rated 4 or 5 compete for the recent list.
                if (entry.significance >= HIGH_SIGNIFICANCE_MINIMUM) {
                    offerIfAmongMostRecent(recentHighSignificance, entry)
                }
            }

            val customType = entry.triggerCustomType
            // An entry with a custom trigger type is counted only under its custom type, never
            // under its built-in type.
            if (customType == null) {
                increment(typeCounts, entry.type)
            } else {
                val normalizedType = normalizeIdentity(customType)
                // Spellings that normalize to the same key share one counter, and the first
                // spelling seen becomes the display name.
                val countsForType = customTypeCounts.getOrPut(normalizedType) {
                    MutableTypeCount(displayName = customType)
                }
                countsForType.count += 1
            }

            entry.customSource?.let { customSource ->
                val normalizedSource = normalizeIdentity(customSource)
                val countsForSource = witnessCounts.getOrPut(normalizedSource) {
                    MutableWitnessCount(displayName = customSource)
                }
                countsForSource.count += 1
            }

            // Unspecified gaps are ignored entirely. A Custom gap without a duration still counts
            // toward totalCount but not toward the average or includedCount.
            if (entry.timeGap.category.isSpecified()) {
                specifiedTimeGapCount += 1
                increment(timeGapCounts, entry.timeGap.category)
                if (entry.timeGap.category == TimeGapCategory.Custom) {
                    entry.timeGap.customDuration?.let { duration ->
                        customDurationTotalNanos = customDurationTotalNanos.add(duration.totalNanos())
                        customDurationCount += 1
                    }
                }
            }

            // ZoneId.of throws if eventZoneId is not a valid zone id, which aborts the analysis.
            val time = entry.eventAt.atZone(ZoneId.of(entry.eventZoneId))
            increment(timeOfDayCounts, time.hour.timeOfDayBucket())
            increment(weekdayCounts, time.dayOfWeek.value)

            // This per-entry set makes a tag count at most once per entry, even if it appears
            // under several spellings. Tag counts are therefore numbers of entries.
            val normalizedTags = HashSet<String>()
            for (tag in entry.tags) {
                val displayName = tag.trim()
                val normalizedTag = normalizeIdentity(displayName)
                // Blank tags are skipped after trimming. A normalized key is recorded only the
                // first time it appears within this entry.
                if (displayName.isNotEmpty() && normalizedTags.add(normalizedTag)) {
                    val countsForTag = tagCounts.getOrPut(normalizedTag) {
                        MutableTagCount(displayName = displayName)
                    }
                    countsForTag.count += 1
                }
            }
        }

        currentCoroutineContext().ensureActive()
        // With no rated entries the average is null rather than a division by zero. For example,
        // ratings 4, 5 and 0 give 9 / 2 = 4.5.
        val averageSignificance = if (significanceRatedCount == 0) {
            null
        } else {
            significanceSum.toDouble() / significanceRatedCount.toDouble()
        }

        // Tag, custom-type and witness items are ordered by count descending, with ties broken by
        // normalized key. Bucket lists keep their key order, and the recent list is newest first.
        return AnalysisSnapshot(
            totalCount = entries.size,
            thisWeekCount = thisWeekCount,
            thisMonthCount = thisMonthCount,
            averageSignificance = averageSignificance,
            tags = tagCounts.map { (normalizedKey, counts) ->
                TagDistributionItem(normalizedKey, counts.displayName, counts.count)
            }.sortedWith(
                compareByDescending<TagDistributionItem> { it.count }
                    .thenBy { it.normalizedKey },
            ),
            typeCounts = typeCounts.toBuckets(SynchronicityType.entries),
            customTypeCounts = customTypeCounts.map { (normalizedKey, counts) ->
                CustomTypeDistributionItem(normalizedKey, counts.displayName, counts.count)
            }.sortedWith(
                compareByDescending<CustomTypeDistributionItem> { it.count }
                    .thenBy { it.normalizedKey },
            ),
            witnessCounts = witnessCounts.map { (normalizedKey, counts) ->
                WitnessDistributionItem(normalizedKey, counts.displayName, counts.count)
            }.sortedWith(
                compareByDescending<WitnessDistributionItem> { it.count }
                    .thenBy { it.normalizedKey },
            ),
            timeOfDayCounts = timeOfDayCounts.toBuckets(TimeOfDayBucket.entries),
            weekdayCounts = weekdayCounts.toBuckets((1..DAYS_PER_WEEK).toList()),
            timeGapCounts = timeGapCounts.toBuckets(SPECIFIED_TIME_GAP_CATEGORIES),
            significanceCounts = significanceCounts.toBuckets(RATED_SIGNIFICANCE_RANGE.toList()),
            exactTimeGap = ExactTimeGapStats(
                average = averageDuration(customDurationTotalNanos, customDurationCount),
                includedCount = customDurationCount,
                totalCount = specifiedTimeGapCount,
            ),
            recentHighSignificance = recentHighSignificance
                .toList()
                .sortedWith(CANONICAL_ENTRY_ORDER),
        )
    }

    /**
     * For example, with a Sunday-first locale (value 7) and a Wednesday today (value 3),
     * floorMod(3 - 7, 7) = 3. The week runs from that Sunday's start of day to the next Sunday's
     * start of day in analysisZone.
     */
    private fun currentWeekBounds(today: LocalDate): InstantRange {
        val firstDayOfWeek = WeekFields.of(locale).firstDayOfWeek
        val daysSinceWeekStart = Math.floorMod(today.dayOfWeek.value - firstDayOfWeek.value, DAYS_PER_WEEK).toLong()
        return InstantRange(
            start = today.minusDays(daysSinceWeekStart).atStartOfDay(analysisZone).toInstant(),
            endExclusive = today.minusDays(daysSinceWeekStart).plusWeeks(1).atStartOfDay(analysisZone).toInstant(),
        )
    }

    /**
     * The window runs from the first of this month at start of day to the first of next month, so
     * its length follows the calendar.
     */
    private fun currentMonthBounds(today: LocalDate): InstantRange {
        val firstDay = today.withDayOfMonth(1)
        return InstantRange(
            start = firstDay.atStartOfDay(analysisZone).toInstant(),
            endExclusive = firstDay.plusMonths(1).atStartOfDay(analysisZone).toInstant(),
        )
    }

    /**
     * Hours 22 through 5 fall to Night; for example, hour 5 is Night and hour 6 is Morning.
     */
    private fun Int.timeOfDayBucket(): TimeOfDayBucket {
        return when (this) {
            in 6..11 -> TimeOfDayBucket.Morning
            in 12..16 -> TimeOfDayBucket.Afternoon
            in 17..21 -> TimeOfDayBucket.Evening
            else -> TimeOfDayBucket.Night
        }
    }

    /**
     * A count of zero yields null. Otherwise the total is divided exactly: a total of 5 ns over 2
     * entries gives quotient 2 and remainder 1, and since 1 * 2 >= 2 the average rounds to 3 ns.
     */
    private fun averageDuration(totalNanos: BigInteger, count: Int): Duration? {
        if (count == 0) return null
        val divisor = BigInteger.valueOf(count.toLong())
        val quotientAndRemainder = totalNanos.divideAndRemainder(divisor)
        val quotient = quotientAndRemainder[0]
        val remainder = quotientAndRemainder[1]
        // Round half up to the nearest nanosecond.
        val roundedNanos = quotient.add(if (remainder * TWO >= divisor) BigInteger.ONE else BigInteger.ZERO)
        // The nanosecond value is split into whole seconds and a nanosecond part, matching the two
        // arguments of Duration.ofSeconds.
        val secondsAndNanos = roundedNanos.divideAndRemainder(NANOS_PER_SECOND)
        val seconds = secondsAndNanos[0]
        val nanos = secondsAndNanos[1]
        // An average whose seconds do not fit in a Long throws IllegalArgumentException instead of
        // being truncated.
        require(seconds in LONG_RANGE) { "Average duration is outside the supported range" }
        return Duration.ofSeconds(seconds.toLong(), nanos.toLong())
    }

    /**
     * The result is seconds times one billion plus the nano-of-second field, kept exact in
     * BigInteger.
     */
    private fun Duration.totalNanos(): BigInteger {
        return BigInteger.valueOf(seconds)
            .multiply(NANOS_PER_SECOND)
            .add(BigInteger.valueOf(nano.toLong()))
    }

    // Keeps only the most recent entries; the queue head is the oldest one kept.
    private fun offerIfAmongMostRecent(queue: PriorityQueue<SynchronicityEntry>, entry: SynchronicityEntry) {
        // Below the limit every entry is accepted. Once the queue is full, a new entry replaces
        // the head only if it sorts before it in canonical order, meaning it is newer or wins the
        // createdAt and id tie-breaks.
        if (queue.size < RECENT_HIGH_SIGNIFICANCE_LIMIT) {
            queue.offer(entry)
        } else if (CANONICAL_ENTRY_ORDER.compare(entry, queue.peek()) < 0) {
            // Polling before offering keeps the queue at exactly the limit.
            queue.poll()
            queue.offer(entry)
        }
    }

    private fun <K> zeroCountMap(keys: List<K>): MutableMap<K, Int> {
        val counts = linkedMapOf<K, Int>()
        keys.forEach { key -> counts[key] = 0 }
        return counts
    }

    private fun <K> increment(counts: MutableMap<K, Int>, key: K) {
        // computeIfPresent leaves keys that were not seeded uncounted instead of adding them.
        counts.computeIfPresent(key) { _, count -> count + 1 }
    }

    private fun <K> Map<K, Int>.toBuckets(keys: List<K>): List<CountBucket<K>> {
        // getValue throws for an unseeded key; callers pass the same key list used for seeding, so
        // every key is present and the output follows that list's order.
        return keys.map { key -> CountBucket(key, getValue(key)) }
    }

    private data class InstantRange(
        val start: Instant,
        val endExclusive: Instant,
    )

    /**
     * The count starts at zero and is incremented right after getOrPut, so a newly created counter
     * reads 1 after its first entry.
     */
    private data class MutableTypeCount(
        val displayName: String,
        var count: Int = 0,
    )

    private data class MutableWitnessCount(
        val displayName: String,
        var count: Int = 0,
    )

    private data class MutableTagCount(
        val displayName: String,
        var count: Int = 0,
    )

    private companion object {
        const val DAYS_PER_WEEK = 7
        const val HIGH_SIGNIFICANCE_MINIMUM = 4
        const val RECENT_HIGH_SIGNIFICANCE_LIMIT = 5
        val NANOS_PER_SECOND: BigInteger = BigInteger.valueOf(1_000_000_000L)
        val TWO: BigInteger = BigInteger.valueOf(2L)
        val LONG_RANGE = BigInteger.valueOf(Long.MIN_VALUE)..BigInteger.valueOf(Long.MAX_VALUE)
        /**
         * Newest first: ordered by eventAt descending, then createdAt, then id. The same ordering
         * decides both which entries the queue keeps and the final order of the recent list.
         */
        val CANONICAL_ENTRY_ORDER: Comparator<SynchronicityEntry> =
            compareByDescending<SynchronicityEntry> { entry -> entry.eventAt }
                .thenByDescending<SynchronicityEntry> { entry -> entry.createdAt }
                .thenByDescending { entry -> entry.id }
    }
}
