/*
 * Checks classifications against the local candidates of a deep-scan request, then turns the ones
 * that pass, together with their explanations, into report content. verify is the gate, and both
 * explanationRequest and assemble run it, so the explanation step and the final report see the
 * same filtered set, ordered by local score. assemble joins each verified classification with its
 * explanation and evidence under report-wide caps. It takes the first finding as the headline, or
 * falls back to a fixed empty report.
 */
package com.meldelia.app.core.analysis.deepscan

class DeepScanReportAssembler {
    companion object {
        private const val EMPTY_TITLE = "Deep Scan complete"
        private const val EMPTY_SUMMARY = "No supported deeper relationship was identified in the captured range."
        private val LOCAL_LIMITATIONS = listOf(
            "This report is descriptive and does not establish causation.",
            "Counts, expectedness, and comparisons come only from the captured journal range."
        )
        /**
         * Classifications are matched by storage key strings, so LOW relevance and any unknown key
         * fail this check.
         */
        private val SUPPORTED_RELEVANCE = setOf(DeepScanRelevance.MODERATE.storageKey, DeepScanRelevance.HIGH.storageKey)
        private val SUPPORTED_CONFIDENCE = setOf(DeepScanConfidence.MODERATE.storageKey, DeepScanConfidence.HIGH.storageKey)
        /**
         * One unknown alternative-explanation key rejects the whole classification, not just that
         * key.
         */
        private val ALTERNATIVE_KINDS = DeepScanAlternativeExplanationKind.entries.map { it.storageKey }.toHashSet()
    }

    fun verify(
        request: DeepScanRequest,
        classifications: DeepScanClassificationSet
    ): DeepScanClassificationSet {
        val candidatesById = request.candidates.associateBy { it.id }
        val verified = classifications.classifications
            .asSequence()
            .filter { classification ->
                val candidate = candidatesById[classification.candidateId] ?: return@filter false
                classification.relevance in SUPPORTED_RELEVANCE &&
                    classification.confidence in SUPPORTED_CONFIDENCE &&
                    classification.relationshipKind == candidate.kind.findingKind().storageKey &&
                    classification.alternativeExplanationKinds.all { it in ALTERNATIVE_KINDS }
            }
            .sortedWith(
                compareByDescending<DeepScanClassification> { candidatesById.getValue(it.candidateId).localScore }
                    .thenBy { it.candidateId }
            )
            .toList()
        return DeepScanClassificationSet(verified)
    }

    fun explanationRequest(
        request: DeepScanRequest,
        classifications: DeepScanClassificationSet
    ): DeepScanExplanationRequest = DeepScanExplanationRequest(
        sourceRequest = request,
        classifications = verify(request, classifications)
    )

    fun assemble(
        request: DeepScanRequest,
        classifications: DeepScanClassificationSet,
        explanations: DeepScanExplanationSet
    ): DeepScanReportContent {
        // Runs verify again, so assemble does not depend on the caller having passed an already
        // verified set.
        val verifiedClassifications = verify(request, classifications)
        val verifiedCandidateIds = verifiedClassifications.classifications.mapTo(hashSetOf()) { it.candidateId }
        val explanationsByCandidate = explanations.explanations
            .filter { verifiedCandidateIds.contains(it.candidateId) }
            .associateBy { it.candidateId }
        val evidenceIds = request.evidence.mapTo(hashSetOf()) { it.entryId }
        val candidatesById = request.candidates.associateBy { it.id }
        // Caps shared across all findings of one report.
        var remainingFindingIds = 24
        // Twelve limitations in total minus the two local ones leaves 10; findings use them in
        // order and overall limitations get the rest. For example, if findings take 4 and 6, the
        // model's overall limitations get none.
        var remainingLimitations = 12 - LOCAL_LIMITATIONS.size
        val findings = verifiedClassifications.classifications.mapNotNull { classification ->
            val candidate = candidatesById.getValue(classification.candidateId)
            // A verified classification with no matching explanation yields no finding; when
            // candidate ids repeat, associateBy keeps the last explanation.
            val explanation = explanationsByCandidate[classification.candidateId] ?: return@mapNotNull null
            // Keeps only the supporting ids that appear in the request's evidence, in the
            // candidate's order.
            val supportingIds = candidate.supportingEntryIds.filter { evidenceIds.contains(it) }
            // A finding over the remaining id budget is skipped whole, not trimmed. With 24 left,
            // a finding with 20 ids leaves 4, so a later one with 5 is dropped but one with 3
            // still fits.
            if (supportingIds.isEmpty() || supportingIds.size > remainingFindingIds) return@mapNotNull null
            // Limitations, unlike ids, are cut to what remains rather than dropping the finding.
            val limitations = explanation.limitations.take(remainingLimitations)
            remainingLimitations -= limitations.size
            remainingFindingIds -= supportingIds.size
            DeepScanFinding(
                candidateId = candidate.id,
                kind = candidate.kind.findingKind(),
                title = explanation.title,
                explanation = explanation.explanation,
                alternativeExplanation = explanation.alternativeExplanation,
                metrics = candidate.metrics,
                supportingEntryIds = supportingIds,
                limitations = limitations
            )
        }
        val modelLimitations = explanations.overallLimitations.take(remainingLimitations)
        val analysisLimitations = LOCAL_LIMITATIONS + modelLimitations
        // Because of verify's ordering, the first kept finding is the highest-scoring survivor,
        // and it supplies the title and summary.
        val first = findings.firstOrNull()
        return if (first == null) {
            DeepScanReportContent(
                title = EMPTY_TITLE,
                summary = EMPTY_SUMMARY,
                topDiscoveryCandidateId = null,
                findings = emptyList(),
                overallLimitations = analysisLimitations
            )
        } else {
            DeepScanReportContent(
                title = first.title,
                summary = first.explanation.boundedCodePoints(2_000),
                topDiscoveryCandidateId = first.candidateId,
                findings = findings,
                overallLimitations = analysisLimitations
            )
        }
    }

    /**
     * Both theme recurrence and theme relationship map to CROSS_THEME, so either candidate kind
     * accepts that relationship label.
     */
    private fun DeepScanCandidateKind.findingKind(): DeepScanFindingKind = when (this) {
        DeepScanCandidateKind.EXACT_REPETITION -> DeepScanFindingKind.SPECIFIC_REPETITION
        DeepScanCandidateKind.THEME_RECURRENCE -> DeepScanFindingKind.CROSS_THEME
        DeepScanCandidateKind.THEME_RELATIONSHIP -> DeepScanFindingKind.CROSS_THEME
        DeepScanCandidateKind.TEMPORAL_CLUSTER -> DeepScanFindingKind.TEMPORAL_CLUSTER
        DeepScanCandidateKind.ROUTINE -> DeepScanFindingKind.REPEATED_CONTEXT_ROUTINE
        DeepScanCandidateKind.SEQUENCE -> DeepScanFindingKind.RECURRING_SEQUENCE
        DeepScanCandidateKind.ATTENTION_EFFECT -> DeepScanFindingKind.ATTENTION_EFFECT
        DeepScanCandidateKind.SOURCE_THEME -> DeepScanFindingKind.SOURCE_THEME
        DeepScanCandidateKind.PERSON_THEME -> DeepScanFindingKind.PERSON_THEME
        DeepScanCandidateKind.LOCATION_THEME -> DeepScanFindingKind.LOCATION_THEME
    }

    /**
     * Counts code points rather than UTF-16 chars, so a surrogate pair is never split. Trailing
     * whitespace is trimmed after the cut, so the result can be shorter than maximum.
     */
    private fun String.boundedCodePoints(maximum: Int): String =
        if (codePointCount(0, length) <= maximum) this
        else substring(0, offsetByCodePoints(0, maximum)).trimEnd()
}
