/*
 * Summarises exposure for the first limit entries: each is matched to its stored row by entry id,
 * mapped with the repository config, and kept only if its fingerprint is still current, then the
 * analyzer gets the entry count and kept results.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceText
import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.entity.CommonOccurrenceAnalysisEntity

internal class EverydayExposureSummarizer(
    private val limit: Int,
    private val repository: RoomCommonOccurrenceAnalysisRepository,
) {
    suspend operator fun invoke(
        entries: List<SynchronicityEntry>,
        entities: List<CommonOccurrenceAnalysisEntity>,
        readyModelVersion: String?,
    ): EverydayExposureSummary? {
        val recentEntries = entries.take(limit)
        val entitiesById = entities.associateBy { it.entryId }
        val historyVersions = CommonOccurrenceText.sourceHistoryVersions(entries)
        // Keep only stored results whose fingerprint still matches the entry and model.
        val recentResults = recentEntries.mapNotNull { entry ->
            val result = entitiesById[entry.id]
                ?.let { CommonOccurrenceAnalysisMapper.toDomainOrNull(it, repository.config) }
                ?: return@mapNotNull null
            // A missing version throws IllegalArgumentException rather than skipping the entry.
            val currentVersion = requireNotNull(historyVersions[entry.id])
            result.takeIf { repository.isCurrentFingerprint(it.fingerprint, entry, currentVersion, readyModelVersion) }
        }
        // Entries without a current result still count: 10 entries with 7 kept results pass 10 and
        // those 7.
        return repository.everydayExposureAnalyzer.analyze(
            recentEntries.size,
            recentResults,
        )
    }
}
