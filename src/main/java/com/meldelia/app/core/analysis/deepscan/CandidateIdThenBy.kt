/*
 * Falls back to comparing CandidateDraft ids only when previous reports a tie, so otherwise equal
 * drafts are ordered by id.
 */
package com.meldelia.app.core.analysis.deepscan

private class CandidateIdThenBy<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        return if (first != 0) {
            first
        } else {
            val aId = (a as DeepScanCandidateEngine.CandidateDraft).id
            val bId = (b as DeepScanCandidateEngine.CandidateDraft).id
            compareValues(aId, bId)
        }
    }
}
