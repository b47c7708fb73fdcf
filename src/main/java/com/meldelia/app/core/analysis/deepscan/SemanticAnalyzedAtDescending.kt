/*
 * Orders SemanticAnalysisRecord values with the largest analyzedAt first, by comparing b's value
 * before a's.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord

private class SemanticAnalyzedAtDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aRecord = a as SemanticAnalysisRecord
        val bRecord = b as SemanticAnalysisRecord
        // A record with null provenance makes this throw IllegalArgumentException.
        return compareValues(
            requireNotNull(bRecord.provenance).analyzedAt,
            requireNotNull(aRecord.provenance).analyzedAt,
        )
    }
}
