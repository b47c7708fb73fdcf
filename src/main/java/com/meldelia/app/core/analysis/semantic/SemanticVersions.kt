package com.meldelia.app.core.analysis.semantic

object SemanticVersions {
    const val MODEL = "gemini-3.5-flash-lite"
    const val PROMPT = "meldelia_gemini_prompt_v2"
    const val SCHEMA = "meldelia_gemini_schema_v2"
    const val ANALYSIS = "meldelia_gemini_analysis_v1"
    const val METRIC_ENGINE = "meldelia_metrics_v1"
    const val COMMONNESS_ENGINE = "word_frequency_100k_v1"
    /**
     * Joins MODEL with a suffix, giving "gemini-3.5-flash-lite:meldelia-structured-semantic-v1",
     * so changing MODEL changes this too.
     */
    const val MODEL_VERSION = "$MODEL:meldelia-structured-semantic-v1"
}
