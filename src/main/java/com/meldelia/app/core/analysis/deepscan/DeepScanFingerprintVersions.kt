/*
 * Bundles the version identifiers of each deep scan stage together with the patterns policy
 * version, and exposes the set in use as `current`. Construction fails on any blank or nonpositive
 * value, so every instance carries complete versions.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.PatternsAnalysisPolicy

data class DeepScanFingerprintVersions(
    val analysisVersion: String,
    val candidateVersion: String,
    val promptVersion: String,
    val schemaVersion: String,
    val modelVersion: String,
    val patternsPolicyVersion: Int,
) {
    init {
        // All five string versions are checked together, so the error message does not say which
        // one was blank.
        require(
            listOf(
                analysisVersion,
                candidateVersion,
                promptVersion,
                schemaVersion,
                modelVersion,
            ).all(String::isNotBlank)
        ) { "Fingerprint versions must not be blank" }
        require(patternsPolicyVersion > 0) { "Patterns policy version must be positive" }
    }

    companion object {
        /**
         * The policy version comes from `PatternsAnalysisPolicy.Production` and is not a literal,
         * so `init` validates it when this object is first built.
         */
        val current: DeepScanFingerprintVersions = DeepScanFingerprintVersions(
            analysisVersion = "meldelia_deep_scan_analysis_v1",
            candidateVersion = "meldelia_deep_scan_candidates_v1",
            promptVersion = "meldelia_deep_scan_prompt_v1",
            schemaVersion = "meldelia_deep_scan_schema_v1",
            modelVersion = "gemini-3.5-flash-lite:meldelia-structured-semantic-v1",
            patternsPolicyVersion = PatternsAnalysisPolicy.Production.policyVersion,
        )
    }
}
