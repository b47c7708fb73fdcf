/*
 * Computes a deterministic fingerprint string for a deep-scan input snapshot by feeding a fixed
 * sequence of values into LengthPrefixedSha256 and returning its finish result. calculate first
 * checks that the entries, the request and the patterns snapshot describe the same set of entries.
 * It then hashes the version strings, the id-sorted entries, one current semantic record per entry
 * from selectCurrentSemantics, and the request's window, candidates and evidence, always in the
 * same order.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisStatus
import com.meldelia.app.core.model.SynchronicityEntry

object DeepScanFingerprint {
    fun calculate(
        entries: List<SynchronicityEntry>,
        patterns: PatternsSnapshot,
        semantics: List<SemanticAnalysisRecord>,
        request: DeepScanRequest,
        versions: DeepScanFingerprintVersions = DeepScanFingerprintVersions.current,
    ): String {
        // Sorting by id makes the result independent of input order; the check after it rejects
        // duplicate ids, so each sorted position maps to exactly one entry.
        val canonicalEntries = entries.sortedBy(SynchronicityEntry::id)
        require(canonicalEntries.map(SynchronicityEntry::id).distinct().size == canonicalEntries.size) {
            "Entry IDs must be unique"
        }
        require(request.entryCount == canonicalEntries.size) {
            "Request entry count must match the fingerprint snapshot"
        }
        // The sorted analyzedEntryIds must equal the entry ids exactly. For example, entries [b,
        // a] with analyzed [a, b] pass, while analyzed [a, c] fails; any mismatch throws
        // IllegalArgumentException.
        require(
            patterns.entryCount == canonicalEntries.size &&
                patterns.analyzedEntryIds.sorted() == canonicalEntries.map(SynchronicityEntry::id),
        ) { "Patterns snapshot must match the fingerprint snapshot" }
        return LengthPrefixedSha256().apply {
            // The fixed tag and version strings come first, so changing any version gives a
            // different fingerprint even when the data is identical.
            put("deep-scan-fingerprint-v1")
            put(versions.analysisVersion)
            put(versions.candidateVersion)
            put(versions.promptVersion)
            put(versions.schemaVersion)
            put(versions.modelVersion)
            put(versions.patternsPolicyVersion)
            put(patterns.sourceVersion)

            // Each list is preceded by its size, so items cannot shift from one list to the next
            // without changing the hash.
            put(canonicalEntries.size)
            canonicalEntries.forEach(::putEntry)
            val entryIds = canonicalEntries.mapTo(HashSet(), SynchronicityEntry::id)
            // Records for entries outside this snapshot are ignored, so stale analyses of removed
            // entries do not affect the result.
            val currentSemantics = selectCurrentSemantics(semantics, entryIds)
            put(currentSemantics.size)
            currentSemantics.forEach(::putSemantic)

            put(request.entryCount)
            put(request.analysisStart)
            put(request.analysisEnd)
            val candidates = request.candidates.sortedWith(compareBy(DeepScanCandidate::kind, DeepScanCandidate::id))
            put(candidates.size)
            candidates.forEach(::putCandidate)
            // sortedBy is stable, so evidence excerpts that share an entryId keep the order they
            // have in the request.
            val evidence = request.evidence.sortedBy(DeepScanEvidenceExcerpt::entryId)
            put(evidence.size)
            evidence.forEach(::putEvidence)
        }.finish()
    }

    // Keeps one complete record per current entry: the newest analysis, with deterministic tie-breaks.
    internal fun selectCurrentSemantics(
        semantics: List<SemanticAnalysisRecord>,
        currentIds: Set<String>,
    ): List<SemanticAnalysisRecord> = semantics.asSequence()
        .filter { record ->
            record.status == SemanticAnalysisStatus.COMPLETE && record.entryId in currentIds &&
                record.content != null && record.provenance != null
        }
        .groupBy(SemanticAnalysisRecord::entryId)
        .mapValues { (_, records) -> records.sortedWith(
            compareByDescending<SemanticAnalysisRecord> { requireNotNull(it.provenance).analyzedAt }
                .thenBy(SemanticAnalysisRecord::inputFingerprint)
                .thenBy { requireNotNull(it.provenance).analysisVersion }
                .thenBy { requireNotNull(it.provenance).promptVersion }
                .thenBy { requireNotNull(it.provenance).schemaVersion }
                .thenBy { requireNotNull(it.provenance).model }
                .thenBy(::semanticContentMetricKey)
        ).first() }
        .values.sortedBy(SemanticAnalysisRecord::entryId)
}
