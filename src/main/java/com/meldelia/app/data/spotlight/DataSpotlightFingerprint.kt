/*
 * Derives a digest for one data spotlight generation by combining a digest of the entry's fields,
 * the analysis input fingerprint, the analysis and metric version labels, fixed spotlight labels,
 * the system instruction and the built prompt. A change to any of these inputs is meant to yield a
 * different fingerprint.
 */
package com.meldelia.app.data.spotlight

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceText
import com.meldelia.app.core.analysis.spotlight.DataSpotlightCandidate
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRequest
import com.meldelia.app.core.model.SynchronicityEntry

object DataSpotlightFingerprint {
    fun calculate(
        candidate: DataSpotlightCandidate,
        request: DataSpotlightRequest,
        promptBuilder: DataSpotlightPromptBuilder
    ): String {
        val analysis = candidate.analysis
        // Both provenance and metric must be present; if either is null, requireNotNull throws
        // IllegalArgumentException out of calculate.
        val provenance = requireNotNull(analysis.provenance)
        val metric = requireNotNull(analysis.metric)
        return CommonOccurrenceText.stableDigest(listOf(
            fullEntryRevision(candidate.entry), analysis.inputFingerprint,
            provenance.analysisVersion, provenance.promptVersion,
            provenance.schemaVersion, provenance.model,
            metric.metricEngineVersion, metric.commonnessEngineVersion,
            "meldelia_data_spotlight_v2",
            "meldelia_data_spotlight_prompt_v2",
            "meldelia_data_spotlight_schema_v2",
            "gemini-3.5-flash-lite:meldelia-data-spotlight-v2",
            DataSpotlightPromptBuilder.SYSTEM_INSTRUCTION,
            promptBuilder.build(request)
        ))
    }

    /**
     * Each nullable field is written as label, marker and optional value, and each list as label,
     * size and items, so the flat list shows where every field ends; for example tags [a, b]
     * followed by people [] gives tags, 2, a, b, people, 0.
     */
    private fun fullEntryRevision(entry: SynchronicityEntry): String = buildList {
        add(entry.id); add(entry.eventAt.toString()); add(entry.eventZoneId)
        add(entry.createdAt.toString()); add(entry.modifiedAt.toString())
        add(entry.triggerEvent); add(entry.matchingEvent)
        add(entry.timeGap.category.storageKey)
        addNullable("customDuration", entry.timeGap.customDuration?.toString())
        add(entry.type.storageKey); add(entry.matchingType.storageKey)
        add(entry.source.storageKey); addCollection("tags", entry.tags)
        add(entry.significance.toString()); addNullable("notes", entry.notes)
        addNullable("location", entry.location); addCollection("people", entry.people)
        addNullable("triggerCustomType", entry.triggerCustomType)
        addNullable("matchingCustomType", entry.matchingCustomType)
        addNullable("customSource", entry.customSource)
    }.let(CommonOccurrenceText::stableDigest)

    // A presence marker keeps a missing value distinct from the literal text "null".
    private fun MutableList<String>.addNullable(label: String, value: String?) {
        add(label); add(if (value == null) "null" else "value"); if (value != null) add(value)
    }

    private fun MutableList<String>.addCollection(label: String, values: List<String>) {
        add(label); add(values.size.toString()); addAll(values)
    }
}
