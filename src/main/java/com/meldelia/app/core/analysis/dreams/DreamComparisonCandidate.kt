/*
 * Describes a dream offered for comparison: reference, entry ID and fingerprint, title, event time
 * and zone, an excerpt and shared passages.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamComparisonCandidate(
    val ref: String,
    val entryId: String,
    val contentFingerprint: String,
    val title: String,
    val eventAtEpochMillis: Long,
    val eventZoneId: String,
    val excerpt: String,
    val sharedPassages: List<DreamSharedPassage>,
)
