/*
 * Holds constant labels for the model, analysis, prompt and schema; MODEL_VERSION is the MODEL
 * value joined to a spotlight version suffix.
 */
package com.meldelia.app.core.analysis.spotlight

object DataSpotlightVersions {
    const val MODEL = "gemini-3.5-flash-lite"
    const val ANALYSIS = "meldelia_data_spotlight_v2"
    const val PROMPT = "meldelia_data_spotlight_prompt_v2"
    const val SCHEMA = "meldelia_data_spotlight_schema_v2"
    const val MODEL_VERSION = "gemini-3.5-flash-lite:meldelia-data-spotlight-v2"
}
