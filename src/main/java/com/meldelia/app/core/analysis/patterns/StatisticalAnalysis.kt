/*
 * Measures how strongly trigger and matching categories co-occur and tests each hypothesised pair
 * by permutation. Observed tables come from SparseHypothesisPairCounter and are summarised as
 * expected count, lift and absolute phi, each null when undefined or not finite. The test keeps
 * the trigger array fixed, shuffles the matching array with a seeded Random, recounts each
 * eligible pair and turns the share of shuffles at least as high as observed into a probability.
 * benjaminiHochberg adjusts a list of such probabilities.
 */
package com.meldelia.app.core.analysis.patterns

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

fun relationshipMetrics(table: ContingencyTable): RelationshipMetrics =
    RelationshipMetrics(
        observedCount = table.aAndB,
        expectedCount = expectedCoOccurrenceCount(table),
        lift = relationshipLift(table),
        effectSize = absolutePhi(table),
        sampleSize = table.sampleSize,
    )

/**
 * Totals 4 and 3 in a sample of 10 give 4 * 3 / 10 = 1.2; an empty sample gives null rather than
 * dividing by zero.
 */
fun expectedCoOccurrenceCount(table: ContingencyTable): Double? {
    if (table.sampleSize == 0) return null
    return finiteOrNull(
        table.triggerTotal.toDouble() * table.matchingTotal / table.sampleSize.toDouble(),
    )
}

/**
 * Two observed against 1.2 expected gives a lift of about 1.67; a zero or undefined expectation
 * gives null.
 */
fun relationshipLift(table: ContingencyTable): Double? {
    val expectedCount = expectedCoOccurrenceCount(table)
    if (expectedCount == null || expectedCount == 0.0) return null
    return finiteOrNull(table.aAndB / expectedCount)
}

/**
 * For cells 2, 2, 1, 5 and totals 4, 6, 3, 7, the determinant 2*5 - 2*1 = 8 divided by sqrt(504)
 * gives about 0.356; a zero product means some total is empty, so null.
 */
fun absolutePhi(table: ContingencyTable): Double? {
    val denominatorSquared = table.triggerTotal.toDouble() *
        table.notTriggerTotal *
        table.matchingTotal *
        table.notMatchingTotal
    if (denominatorSquared <= 0.0 || !denominatorSquared.isFinite()) return null
    val determinant = table.aAndB.toDouble() * table.neither - table.aNotB.toDouble() * table.notAAndB
    return finiteOrNull(abs(determinant) / sqrt(denominatorSquared))
}

// Trigger/target labels are preserved. Only paired matching categories are
// shuffled, which preserves both observed marginal totals.
fun seededPermutationTest(
    canonicalTriggerCategories: IntArray,
    canonicalMatchingCategories: IntArray,
    hypotheses: List<PermutationHypothesis>,
    minimumObservedCount: Int,
    permutationCount: Int,
    seed: Long,
    cancellationCheck: () -> Unit,
): List<PermutationTestResult> {
    require(minimumObservedCount > 0) { "Minimum support must be positive" }
    require(permutationCount > 0) { "Permutation count must be positive" }
    // Results are reported by id, so two hypotheses with one id could not be told apart.
    require(hypotheses.map(PermutationHypothesis::id).distinct().size == hypotheses.size) {
        "Hypothesis IDs must be unique"
    }
    cancellationCheck()

    // Copies detach the run from later changes to the caller's arrays.
    val fixedTriggers = canonicalTriggerCategories.copyOf()
    val fixedMatching = canonicalMatchingCategories.copyOf()
    // Category counts come from the largest value in each array, so the counter's range covers
    // every category present.
    val pairCounter = SparseHypothesisPairCounter(
        triggerCategoryCount = sparseCategoryCount(fixedTriggers),
        matchingCategoryCount = sparseCategoryCount(fixedMatching),
        hypotheses = hypotheses,
        fixedTriggerAssignments = fixedTriggers,
        fixedMatchingAssignments = fixedMatching,
    )
    val eligibleHypotheses = buildList {
        hypotheses.forEach { hypothesis ->
            val table = pairCounter.contingencyTable(hypothesis)
            // Hypotheses below minimumObservedCount on either margin are left out of the results
            // entirely.
            if (table.triggerTotal >= minimumObservedCount && table.matchingTotal >= minimumObservedCount) {
                add(EligiblePermutationHypothesis(hypothesis, table, relationshipMetrics(table)))
            }
        }
    }

    // No Random is created and no shuffling runs when nothing passes the support threshold.
    if (eligibleHypotheses.isEmpty()) return emptyList()

    val random = Random(seed)
    val shuffledMatching = fixedMatching.copyOf()
    val extremeCounts = IntArray(eligibleHypotheses.size)

    repeat(permutationCount) { permutationIndex ->
        fixedMatching.copyInto(destination = shuffledMatching)
        fisherYatesShuffleInPlace(shuffledMatching, random)
        pairCounter.rebuild(fixedTriggers, shuffledMatching)
        eligibleHypotheses.forEachIndexed { index, hypothesis ->
            val permutationCount = pairCounter.jointCount(hypothesis.hypothesis)
            // Ties count as extreme, so this is a one-sided test for co-occurrence at least as
            // high as observed.
            if (permutationCount >= hypothesis.observedTable.aAndB) extremeCounts[index] += 1
        }
        // With an interval of 25, 100 permutations check after 25, 50, 75 and 100 shuffles,
        // besides the check before any work.
        if ((permutationIndex + 1) % CANCELLATION_CHECK_INTERVAL == 0) {
            cancellationCheck()
        }
    }

    return eligibleHypotheses.mapIndexed { index, hypothesis ->
        val extremeCount = extremeCounts[index]
        PermutationTestResult(
            hypothesisId = hypothesis.hypothesis.id,
            observedTable = hypothesis.observedTable,
            metrics = hypothesis.metrics,
            observedStatistic = hypothesis.observedTable.aAndB,
            permutationCount = permutationCount,
            extremePermutationCount = extremeCount,
            rawProbability = (extremeCount + 1.0) / (permutationCount + 1.0),
        )
    }
}

fun fisherYatesShuffleInPlace(values: IntArray, random: Random) {
    // Swaps each slot, from the end down, with a uniformly chosen slot at or below it, giving
    // every ordering equal chance for a uniform Random.
    for (index in values.lastIndex downTo 1) {
        val replacementIndex = random.nextInt(index + 1)
        val currentValue = values[index]
        values[index] = values[replacementIndex]
        values[replacementIndex] = currentValue
    }
}

// Returned values preserve the original order. Ties are broken by original
// position so the procedure is deterministic.
fun benjaminiHochberg(probabilities: List<Double>): List<Double> {
    require(probabilities.all { it.isFinite() && it in 0.0..1.0 }) {
        "Probabilities must be finite and within 0 through 1"
    }
    if (probabilities.isEmpty()) return emptyList()

    val sorted = probabilities.withIndex().sortedWith(compareBy({ it.value }, { it.index }))
    val adjusted = DoubleArray(probabilities.size)
    var runningMinimum = 1.0
    // Scales each probability by n/rank from the largest rank down, keeping a running minimum:
    // [0.01, 0.04, 0.03] gives 0.04, then min(0.045, 0.04) = 0.04, then 0.03, returned as [0.03,
    // 0.04, 0.04].
    for (position in sorted.indices.reversed()) {
        val rank = position + 1
        val raw = sorted[position].value * probabilities.size / rank
        runningMinimum = min(runningMinimum, raw.coerceIn(0.0, 1.0))
        adjusted[sorted[position].index] = runningMinimum
    }
    return adjusted.toList()
}

/**
 * Returns the largest value plus one, so [0, 3, 1] gives 4, and 0 for an empty array; the upper
 * bound stops the plus one from overflowing.
 */
private fun sparseCategoryCount(assignments: IntArray): Int {
    if (assignments.isEmpty()) return 0
    var maximum = -1
    assignments.forEach { assignment ->
        require(assignment >= 0) { "Category assignments must not be negative" }
        require(assignment < Int.MAX_VALUE) { "Category assignment is too large" }
        if (assignment > maximum) maximum = assignment
    }
    return maximum + 1
}

/**
 * Trigger fills the high 32 bits and matching the low 32: pairKey(2, 5) = 2 * 2^32 + 5 =
 * 8589934597; the mask stops a sign-extended matching value from overwriting the high half.
 */
internal fun pairKey(triggerCategory: Int, matchingCategory: Int): Long =
    (triggerCategory.toLong() shl Int.SIZE_BITS) or (matchingCategory.toLong() and 0xffff_ffffL)

private fun finiteOrNull(value: Double): Double? = if (value.isFinite()) value else null

private const val CANCELLATION_CHECK_INTERVAL = 25
