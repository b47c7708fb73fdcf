/*
 * Shared validation for analysis bucket lists, where each helper fails through require when keys,
 * order or totals break its rule. Fixed-key buckets are compared against an expected key list,
 * while witness and custom type buckets must have unique keys sorted by count, then key.
 */
package com.meldelia.app.core.analysis

import com.meldelia.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.isSpecified

val SPECIFIED_TIME_GAP_CATEGORIES: List<TimeGapCategory> = TimeGapCategory.entries
    .filter { it.isSpecified }

/**
 * Widens the integer rating range to doubles so averages can be checked against the same bounds.
 */
internal val RATED_SIGNIFICANCE_AVERAGE_RANGE: ClosedFloatingPointRange<Double> =
    RATED_SIGNIFICANCE_RANGE.first.toDouble()..RATED_SIGNIFICANCE_RANGE.last.toDouble()

internal fun <K> requireFixedBuckets(
    label: String,
    buckets: List<CountBucket<K>>,
    expectedKeys: List<K>,
    expectedTotal: Int
) {
    // Comparing the whole key list rejects missing, duplicated or reordered keys in one check.
    require(buckets.map { it.key } == expectedKeys) {
        "$label buckets must contain every key exactly once in stable order"
    }
    // Summing as Long keeps large counts from overflowing Int before the comparison.
    require(buckets.sumOf { it.count.toLong() } == expectedTotal.toLong()) {
        "$label bucket counts must sum to the snapshot total"
    }
}

internal fun <K> requireFixedBucketsAtMost(
    label: String,
    buckets: List<CountBucket<K>>,
    expectedKeys: List<K>,
    maximumTotal: Int
) {
    require(buckets.map { it.key } == expectedKeys) {
        "$label buckets must contain every key exactly once in stable order"
    }
    // Unlike requireFixedBuckets, a smaller sum passes, so counts 2 and 3 against a maximum of 6
    // are accepted.
    require(buckets.sumOf { it.count.toLong() } <= maximumTotal.toLong()) {
        "$label bucket counts cannot exceed the snapshot total"
    }
}

internal fun requireWitnessBuckets(
    values: List<WitnessDistributionItem>,
    totalCount: Int
) {
    require(values.map { it.normalizedKey }.distinct().size == values.size) {
        "Witness buckets must have unique keys"
    }
    // Equal counts fall back to key order, so two items with count 4 must list key "a" before "b".
    require(values == values.sortedWith(compareByDescending<WitnessDistributionItem> {
        it.count
    }.thenBy { it.normalizedKey })) {
        "Witness buckets must use count-descending, key-ascending order"
    }
    require(values.sumOf { it.count.toLong() } <= totalCount.toLong()) {
        "Witness bucket counts cannot exceed the snapshot total"
    }
}

/**
 * Only uniqueness and order are checked here, with no bound on the total.
 */
internal fun requireCustomTypeBuckets(values: List<CustomTypeDistributionItem>) {
    require(values.map { it.normalizedKey }.distinct().size == values.size) {
        "Custom type buckets must have unique keys"
    }
    require(values == values.sortedWith(compareByDescending<CustomTypeDistributionItem> {
        it.count
    }.thenBy { it.normalizedKey })) {
        "Custom type buckets must use count-descending, key-ascending order"
    }
}
