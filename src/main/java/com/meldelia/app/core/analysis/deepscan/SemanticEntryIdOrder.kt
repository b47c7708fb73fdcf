/*
 * Orders SemanticAnalysisRecord values by entryId ascending; it reads no provenance, so records
 * with null provenance compare without throwing.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord

private class SemanticEntryIdOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aRecord = a as SemanticAnalysisRecord
        val bRecord = b as SemanticAnalysisRecord
        return compareValues(aRecord.entryId, bRecord.entryId)
    }
}
