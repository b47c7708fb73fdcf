/*
 * Pairs one AI request with its result, generation time and, optionally, the ID of the revision it
 * refined.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamAiRevision(
    val id: String,
    val request: DreamAiRequest,
    val result: DreamAiResult,
    val generatedAtEpochMillis: Long,
    val refinedFromId: String? = null,
)
