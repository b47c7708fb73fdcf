/*
 * When previous ties, orders CandidateDraft values by kind ordinal, so kinds sort in the order
 * their enum constants are declared.
 */
package com.meldelia.app.core.analysis.deepscan

private class CandidateKindThenBy<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val aDraft = a as DeepScanCandidateEngine.CandidateDraft
        val bDraft = b as DeepScanCandidateEngine.CandidateDraft
        return compareValues(aDraft.kind.ordinal, bDraft.kind.ordinal)
    }
}
