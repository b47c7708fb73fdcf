/*
 * Pairs an entry with its semantic analysis and refuses construction unless the analysis is
 * complete, belongs to that entry, and has content, provenance and a metric for the same entry.
 */
package com.meldelia.app.core.analysis.spotlight

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.model.SynchronicityEntry

data class DataSpotlightCandidate(
    val entry: SynchronicityEntry,
    val analysis: SemanticAnalysisRecord,
) {
    init {
        require(entry.id == analysis.entryId)
        require(analysis.status == SemanticAnalysisStatus.COMPLETE)
        requireNotNull(analysis.content)
        requireNotNull(analysis.provenance)
        // Any failed check throws IllegalArgumentException, so code holding an instance can read
        // these fields without null checks.
        val metric = requireNotNull(analysis.metric)
        require(metric.entryId == entry.id)
    }
}
