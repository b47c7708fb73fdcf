/*
 * Orders CandidateDraft values by localScore, highest first, because bDraft's score is passed to
 * compareValues before aDraft's.
 */
package com.meldelia.app.core.analysis.deepscan

private class CandidateLocalScoreDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aDraft = a as DeepScanCandidateEngine.CandidateDraft
        val bDraft = b as DeepScanCandidateEngine.CandidateDraft
        return compareValues(bDraft.localScore, aDraft.localScore)
    }
}
