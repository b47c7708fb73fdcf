/*
 * Breaks ties from previous by each record's inputFingerprint; it reads no provenance, so a null
 * provenance does not throw at this step.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord

private class SemanticInputFingerprintThenBy<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val aRecord = a as SemanticAnalysisRecord
        val bRecord = b as SemanticAnalysisRecord
        return compareValues(aRecord.inputFingerprint, bRecord.inputFingerprint)
    }
}
