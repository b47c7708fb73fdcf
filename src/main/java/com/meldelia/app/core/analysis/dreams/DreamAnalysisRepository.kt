/*
 * Streams analysis snapshots and records a decision for one feature of an entry, tied to the
 * narrative fingerprint it was made against.
 */
package com.meldelia.app.core.analysis.dreams

import kotlinx.coroutines.flow.Flow

interface DreamAnalysisRepository {
    fun observeSnapshot(): Flow<DreamSnapshot>

    suspend fun setDecision(
        entryId: String,
        contentFingerprint: String,
        feature: DreamFeature,
        decision: DreamDecision?,
    )
}
