/*
 * Provides shared helpers for relationship pattern analysis. canonicalRelationshipCheckpointKey
 * writes relationship keys as length-prefixed components, and parseCanonicalRelationshipIdentity
 * reads them back and accepts only exact round trips. The copy helpers turn construction-local
 * maps into unmodifiable views and call checkPreparationProgress to poll cancellation
 * periodically. prospectiveStatus grades future metrics against the historical lift, using atLeast
 * so values a few ulps short of a threshold still pass.
 */
package com.meldelia.app.core.analysis.patterns

import java.util.Collections
import java.util.Locale

private const val TIME_OF_DAY = "time_of_day"

private const val WEEKDAY = "weekday"

private const val WEEKEND = "weekend"

private const val SIGNIFICANCE = "significance"

private const val BASELINE = "baseline"

private const val BURST_PERIOD = "burst_period"

private const val RELATIONSHIP_KEY_PREFIX = "relationship:v1:"

private const val DOMINANT = "dominant"

private const val BURST = "burst_period"

internal val TIME_OF_DAY_STRATA = listOf("morning", "afternoon", "evening", "night")

private const val OTHER = "other"

private const val WEEKDAY_WEEKEND = "weekday_weekend"

private const val SIGNIFICANCE_HIGH = "significance_4_5"

private const val SIGNIFICANCE_LOW = "significance_1_3"

private const val DOMINANT_LOCATION = "dominant_location"

private const val DOMINANT_TAG = "dominant_tag"

private const val DOMINANT_PERSON = "dominant_person"

private const val CHECKPOINT_ULP_TOLERANCE = 8.0

private const val CHECKPOINT_RELATIVE_TOLERANCE = 1e-12

private const val STATUS_ULP_TOLERANCE = 8.0

private const val STATUS_RELATIVE_TOLERANCE = 1e-14

private const val EXPECTED_COUNT_TOLERANCE = 1e-12

private const val POSITIVE_ASSOCIATION_LIFT = 1.0

private const val PROSPECTIVE_MINIMUM_ENTRIES = 10

private const val PROSPECTIVE_FINAL_ENTRIES = 20

private const val PROSPECTIVE_MINIMUM_EXPECTED = 2.0

private const val PROSPECTIVE_FINAL_EXPECTED = 3.0

private const val REPRODUCED_LIFT = 1.0

private const val CONTINUING_LIFT = 1.25

private const val CONTINUING_RETENTION = 0.6

private const val STRENGTHENING_MULTIPLIER = 1.15

private const val PREPARATION_CANCELLATION_INTERVAL = 64

private val RELATIONSHIP_WHITESPACE = "[\\p{Z}\\s]+".toRegex()

internal val NO_CANCELLATION_CHECK: () -> Unit = {}

/**
 * Parses the prefix, then "length:text" twice. For example, "relationship:v1:3:tea5:sleep" yields
 * the trigger "tea" and the matching key "sleep".
 */
fun parseCanonicalRelationshipIdentity(canonicalKey: String): NormalizedRelationshipIdentity {
    require(canonicalKey.startsWith(RELATIONSHIP_KEY_PREFIX)) {
        "Relationship checkpoint key must use the current canonical format"
    }
    var cursor = RELATIONSHIP_KEY_PREFIX.length

    fun readLength(): Int {
        val separator = canonicalKey.indexOf(':', startIndex = cursor)
        // Rejects both an empty length field and a missing colon, since indexOf then returns -1.
        require(separator > cursor) {
            "Relationship checkpoint key has an invalid length"
        }
        val encoded = canonicalKey.substring(cursor, separator)
        val length = encoded.toIntOrNull()
        // Comparing with toString rejects spellings such as "03", "+3" and "-0", so each identity
        // has only one accepted key.
        require(length != null && length >= 0 && encoded == length.toString()) {
            "Relationship checkpoint key has an invalid length"
        }
        cursor = separator + 1
        return length
    }

    fun readComponent(length: Int): String {
        // Written as a subtraction so a huge parsed length cannot overflow cursor + length.
        require(
            cursor in 0..canonicalKey.length &&
                length <= canonicalKey.length - cursor,
        ) { "Relationship checkpoint key is truncated" }
        val end = cursor + length
        return canonicalKey.substring(cursor, end).also { cursor = end }
    }

    val trigger = readComponent(readLength())
    val matching = readComponent(readLength())
    require(cursor == canonicalKey.length) {
        "Relationship checkpoint key contains trailing data"
    }
    // The key is accepted only if the identity built from its parts reproduces it character for
    // character.
    return NormalizedRelationshipIdentity(trigger, matching).also { identity ->
        require(identity.canonicalCheckpointKey == canonicalKey) {
            "Relationship checkpoint key is not canonical"
        }
    }
}

/**
 * Copies mutable construction-local indexes into an immutable view without
 * changing the key order. Cancellation is checked once every
 * [PREPARATION_CANCELLATION_INTERVAL] keys.
 */
internal fun <K> Map<K, MutableList<Int>>.immutablePositionIndex(
    checkCancelled: () -> Unit,
): Map<K, IntArray> {
    // LinkedHashMap keeps the source map's iteration order in the copy.
    val copy = LinkedHashMap<K, IntArray>(size)
    entries.forEachIndexed { entryIndex, (key, positions) ->
        copy[key] = positions.toIntArray()
        checkPreparationProgress(entryIndex, checkCancelled)
    }
    return Collections.unmodifiableMap(copy)
}

/**
 * Returns the number of positions at or after a boundary in a sorted
 * position array.
 */
internal fun suffixCount(
    positions: IntArray?,
    firstPosition: Int,
): Int {
    // A null array means there are no positions, so the count is 0.
    positions ?: return 0
    var low = 0
    var high = positions.size
    // Lower-bound search: low ends at the first index whose value is at least firstPosition. For
    // example, [2,5,5,9] with a boundary of 5 gives low 1 and returns 3.
    while (low < high) {
        // The unsigned shift keeps the midpoint correct even if low + high overflows into the sign
        // bit.
        val middle = (low + high) ushr 1
        if (positions[middle] < firstPosition) low = middle + 1 else high = middle
    }
    return positions.size - low
}

/**
 * Copies a construction-local map into an immutable view without changing its
 * key order or values.
 */
internal fun <K, V> Map<K, V>.immutableMap(
    checkCancelled: () -> Unit,
): Map<K, V> {
    val copy = LinkedHashMap<K, V>(size)
    entries.forEachIndexed { entryIndex, (key, value) ->
        copy[key] = value
        checkPreparationProgress(entryIndex, checkCancelled)
    }
    return Collections.unmodifiableMap(copy)
}

internal fun <K> MutableMap<K, Int>.increment(key: K) {
    this[key] = getOrDefault(key, 0) + 1
}

internal fun checkPreparationProgress(
    index: Int,
    checkCancelled: () -> Unit,
) {
    // Counting from index + 1 runs the check after the 64th, 128th and later entries. A map with
    // fewer than 64 entries never calls checkCancelled.
    if ((index + 1) % PREPARATION_CANCELLATION_INTERVAL == 0) {
        checkCancelled()
    }
}

internal fun prospectiveStatus(
    metrics: ProspectiveMetrics,
    historicalLift: Double,
): ProspectiveStatus {
    require(historicalLift.isFinite() && historicalLift > 0.0) {
        "Historical lift must be finite and positive"
    }
    // The branches are checked in order. Fewer than 10 entries or an expected count under 2 gives
    // NotEnoughFutureData. Fewer than 20 entries with an expected count under 3 gives Pending.
    // Otherwise the data is judged.
    return when {
        metrics.futureEntryCount < PROSPECTIVE_MINIMUM_ENTRIES ||
            !atLeast(metrics.futureExpectedCount, PROSPECTIVE_MINIMUM_EXPECTED) ->
            ProspectiveStatus.NotEnoughFutureData
        metrics.futureEntryCount < PROSPECTIVE_FINAL_ENTRIES &&
            !atLeast(metrics.futureExpectedCount, PROSPECTIVE_FINAL_EXPECTED) ->
            ProspectiveStatus.Pending
        else -> {
            val futureLift = metrics.futureLift
            // Zero observations against at least 3 expected count as evidence that the pattern did
            // not reproduce.
            val hasZeroReliableEvidence =
                metrics.futureObservedCount == 0 &&
                    atLeast(metrics.futureExpectedCount, PROSPECTIVE_FINAL_EXPECTED)
            if (futureLift == null || hasZeroReliableEvidence || futureLift <= REPRODUCED_LIFT) {
                ProspectiveStatus.NotReproduced
            } else {
                val retention = metrics.historicalLiftRetention
                // For example, a historical lift of 1.6 with a future lift of 1.9 and retention of
                // 0.7 is continuing. Since 1.9 is at least 1.6 × 1.15 = 1.84, the result is
                // Strengthening. A future lift of 1.3 with retention of 0.5 gives Weakening.
                val continuing =
                    atLeast(futureLift, CONTINUING_LIFT) &&
                        retention != null &&
                        atLeast(retention, CONTINUING_RETENTION)
                when {
                    continuing && atLeast(futureLift, historicalLift * STRENGTHENING_MULTIPLIER) ->
                        ProspectiveStatus.Strengthening
                    continuing -> ProspectiveStatus.Continuing
                    else -> ProspectiveStatus.Weakening
                }
            }
        }
    }
}

/**
 * Accepts an actual value below the threshold by at most the larger of scale × 1e-14 and 8 ulps,
 * so 2.9999999999999996 counts as at least 3.0. NaN or infinite shortfalls return false.
 */
private fun atLeast(actual: Double, threshold: Double): Boolean {
    if (actual >= threshold) return true
    if (!actual.isFinite() || !threshold.isFinite()) return false
    val scale = maxOf(1.0, kotlin.math.abs(actual), kotlin.math.abs(threshold))
    val tolerance = maxOf(
        scale * STATUS_RELATIVE_TOLERANCE,
        maxOf(Math.ulp(actual), Math.ulp(threshold)) * STATUS_ULP_TOLERANCE,
    )
    return threshold - actual <= tolerance
}

internal fun requireNonBlankUniqueIds(label: String, values: List<String>) {
    require(values.none(String::isBlank)) { "$label IDs must not be blank" }
    require(values.distinct().size == values.size) { "$label IDs must be unique" }
}

internal fun requireNormalizedRelationshipKey(label: String, value: String) {
    // The value must already be in normalized form. For example, "coffee intake" passes, while
    // "Coffee  intake" or " coffee intake" fails.
    require(value.isNotBlank() && normalizeRelationshipKey(value) == value) {
        "$label key must be a nonblank normalized identity"
    }
}

private fun normalizeRelationshipKey(value: String): String =
    value.trim().replace(RELATIONSHIP_WHITESPACE, " ").lowercase(Locale.ROOT)

internal fun canonicalRelationshipCheckpointKey(
    triggerCategoryKey: String,
    matchingCategoryKey: String,
): String = buildString {
    // Length prefixes keep the key unambiguous even when a category contains colons or digits.
    append(RELATIONSHIP_KEY_PREFIX)
    append(triggerCategoryKey.length)
    append(':')
    append(triggerCategoryKey)
    append(matchingCategoryKey.length)
    append(':')
    append(matchingCategoryKey)
}.also { key ->
    require(key.isNotBlank()) {
        "Relationship checkpoint key must not be blank"
    }
}
