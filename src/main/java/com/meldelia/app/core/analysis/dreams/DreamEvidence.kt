/*
 * Ties a rule id to a start offset, an exclusive end offset and an excerpt.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamEvidence(
    val ruleId: String,
    val start: Int,
    val endExclusive: Int,
    val excerpt: String,
)
