/*
 * Ties one dream id to an evidence source; ruleId and excerpt are optional, defaulting null.
 */
package com.meldelia.app.core.analysis.dreamworld

data class DreamWorldEvidence(
    val dreamId: String,
    val source: DreamWorldEvidenceSource,
    val ruleId: String? = null,
    val excerpt: String? = null,
)
