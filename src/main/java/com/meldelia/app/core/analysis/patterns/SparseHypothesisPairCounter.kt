/*
 * Counts how often each hypothesised pair of trigger and matching categories occurs across paired
 * assignments, and turns those counts into 2x2 contingency tables. The constructor packs each
 * hypothesis pair into a long key and gives each key a slot in a dense count array. It then counts
 * the fixed assignments once, recording per-category margins at the same time. Later rebuild calls
 * recount only the indexed pairs for new assignments of the same length and leave the margins from
 * construction untouched.
 */
package com.meldelia.app.core.analysis.patterns

internal class SparseHypothesisPairCounter(
    val triggerCategoryCount: Int,
    val matchingCategoryCount: Int,
    hypotheses: List<PermutationHypothesis>,
    fixedTriggerAssignments: IntArray,
    fixedMatchingAssignments: IntArray,
) {
    /**
     * Every later rebuild must supply arrays of exactly this length.
     */
    val sampleSize: Int = fixedTriggerAssignments.size

    /**
     * Maps a packed pair key to its slot in pairCounts; hypotheses naming the same pair share one
     * slot, so uniquePairCount can be smaller than the hypothesis count.
     */
    private val pairIndexLookup: PrimitiveLongIntLookup
    private val pairCounts: IntArray
    /**
     * Category to total count; a category never seen has no entry and reads as zero.
     */
    private val triggerMargins = HashMap<Int, Int>()
    private val matchingMargins = HashMap<Int, Int>()

    init {
        require(triggerCategoryCount >= 0 && matchingCategoryCount >= 0) {
            "Category counts must not be negative"
        }
        require(fixedTriggerAssignments.size == fixedMatchingAssignments.size) {
            "Trigger and matching assignments must have equal sizes"
        }
        hypotheses.forEach(::requireHypothesisInRange)
        val requestedPairKeys = LongArray(hypotheses.size)
        hypotheses.indices.forEach { index ->
            val hypothesis = hypotheses[index]
            requestedPairKeys[index] = pairKey(
                hypothesis.triggerCategory,
                hypothesis.matchingCategory,
            )
        }
        pairIndexLookup = PrimitiveLongIntLookup.fromKeysInFirstOccurrenceOrder(requestedPairKeys)
        pairCounts = IntArray(pairIndexLookup.size)
        // Runs last because it needs pairIndexLookup and pairCounts in place; it is the only call
        // that fills the margin maps.
        rebuildInternal(
            triggerAssignments = fixedTriggerAssignments,
            matchingAssignments = fixedMatchingAssignments,
            captureFixedMargins = true,
        )
    }

    val uniquePairCount: Int
        get() = pairCounts.size

    fun rebuild(
        triggerAssignments: IntArray,
        matchingAssignments: IntArray,
    ) {
        rebuildInternal(triggerAssignments, matchingAssignments, captureFixedMargins = false)
    }

    fun jointCount(hypothesis: PermutationHypothesis): Int {
        requireHypothesisInRange(hypothesis)
        val pairIndex = pairIndexLookup.indexOf(
            pairKey(hypothesis.triggerCategory, hypothesis.matchingCategory),
        )
        // Only pairs given at construction have a slot, so asking about any other pair throws
        // instead of returning zero.
        require(pairIndex >= 0) { "Hypothesis pair was not pre-indexed" }
        return pairCounts[pairIndex]
    }

    // Margin totals are fixed by the observed assignments even when pair counts are rebuilt.
    fun triggerMargin(category: Int): Int = triggerMargins[category] ?: 0

    fun matchingMargin(category: Int): Int = matchingMargins[category] ?: 0

    /**
     * Derives four cells from one joint count and two margins: with sampleSize 10, trigger margin
     * 4, matching margin 3 and joint count 2, the cells are 2, 2, 1 and 10 - 2 - 2 - 1 = 5.
     */
    internal fun contingencyTable(hypothesis: PermutationHypothesis): ContingencyTable {
        val aAndB = jointCount(hypothesis)
        val aNotB = triggerMargin(hypothesis.triggerCategory) - aAndB
        val notAAndB = matchingMargin(hypothesis.matchingCategory) - aAndB
        val neither = sampleSize - aAndB - aNotB - notAAndB
        return ContingencyTable(aAndB, aNotB, notAAndB, neither)
    }

    private fun rebuildInternal(
        triggerAssignments: IntArray,
        matchingAssignments: IntArray,
        captureFixedMargins: Boolean,
    ) {
        require(triggerAssignments.size == matchingAssignments.size) {
            "Trigger and matching assignments must have equal sizes"
        }
        require(triggerAssignments.size == sampleSize) {
            "Rebuilt assignments must retain the fixed sample size"
        }
        // Zeroed each time so a rebuild replaces the previous tally rather than adding to it.
        pairCounts.fill(0)
        if (captureFixedMargins) {
            triggerMargins.clear()
            matchingMargins.clear()
        }
        triggerAssignments.indices.forEach { index ->
            val triggerCategory = triggerAssignments[index]
            val matchingCategory = matchingAssignments[index]
            require(triggerCategory in 0 until triggerCategoryCount) {
                "Trigger assignment is outside the category range"
            }
            require(matchingCategory in 0 until matchingCategoryCount) {
                "Matching assignment is outside the category range"
            }
            // Observations whose pair no hypothesis asked about have no slot and are skipped,
            // which keeps counting sparse; margins still count every observation.
            val pairIndex = pairIndexLookup.indexOf(pairKey(triggerCategory, matchingCategory))
            if (pairIndex >= 0) {
                pairCounts[pairIndex] = pairCounts[pairIndex] + 1
            }
            if (captureFixedMargins) {
                triggerMargins[triggerCategory] = (triggerMargins[triggerCategory] ?: 0) + 1
                matchingMargins[matchingCategory] = (matchingMargins[matchingCategory] ?: 0) + 1
            }
        }
    }

    private fun requireHypothesisInRange(hypothesis: PermutationHypothesis) {
        require(hypothesis.triggerCategory < triggerCategoryCount) {
            "Hypothesis trigger category is outside the assignment range"
        }
        require(hypothesis.matchingCategory < matchingCategoryCount) {
            "Hypothesis matching category is outside the assignment range"
        }
    }
}
