/*
 * Fixed version labels for Deep Scan candidates, analysis, prompt, schema and model, held as
 * compile-time string constants.
 */
package com.meldelia.app.core.analysis.deepscan

object DeepScanVersions {
    const val CANDIDATES: String = "meldelia_deep_scan_candidates_v1"
    const val ANALYSIS: String = "meldelia_deep_scan_analysis_v1"
    const val PROMPT: String = "meldelia_deep_scan_prompt_v1"
    const val SCHEMA: String = "meldelia_deep_scan_schema_v1"
    const val MODEL: String = "gemini-3.5-flash-lite:meldelia-structured-semantic-v1"
}
