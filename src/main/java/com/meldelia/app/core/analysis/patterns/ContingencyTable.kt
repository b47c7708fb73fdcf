/*
 * Holds validated counts of a 2x2 table for trigger A versus matching B, with its row, column and
 * grand totals.
 */
package com.meldelia.app.core.analysis.patterns

data class ContingencyTable(
    val aAndB: Int,
    val aNotB: Int,
    val notAAndB: Int,
    val neither: Int,
) {
    init {
        require(
            aAndB >= 0 &&
                aNotB >= 0 &&
                notAAndB >= 0 &&
                neither >= 0
        ) {
            "Contingency-table counts must not be negative"
        }
        // Summing as Long keeps overflow from wrapping before the check: four counts of 600
        // million reach 2.4 billion and fail.
        val sampleSizeAsLong = aAndB.toLong() + aNotB + notAAndB + neither
        require(sampleSizeAsLong <= Int.MAX_VALUE) {
            "Contingency-table sample size must fit in an Int"
        }
    }

    private val sampleSizeAsLong = aAndB.toLong() + aNotB + notAAndB + neither

    /**
     * Each partial sum is at most the checked total, so it cannot overflow.
     */
    val triggerTotal = aAndB + aNotB
    val notTriggerTotal = notAAndB + neither
    val matchingTotal = aAndB + notAAndB
    val notMatchingTotal = aNotB + neither

    /**
     * Number of evaluated entries; constructor validation guarantees this fits Int.
     */
    val sampleSize = sampleSizeAsLong.toInt()
}
