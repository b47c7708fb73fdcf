/*
 * Breaks ties for SemanticAnalysisRecord values by provenance.promptVersion once previous returns
 * zero.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord

private class SemanticPromptVersionThenBy<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val aRecord = a as SemanticAnalysisRecord
        val bRecord = b as SemanticAnalysisRecord
        // Both records must carry provenance; a null one makes requireNotNull throw
        // IllegalArgumentException, which propagates out of the sort call.
        return compareValues(
            requireNotNull(aRecord.provenance).promptVersion,
            requireNotNull(bRecord.provenance).promptVersion,
        )
    }
}
