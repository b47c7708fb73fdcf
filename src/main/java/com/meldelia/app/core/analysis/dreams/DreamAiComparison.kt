/*
 * Holds comparison findings split into similarities and differences lists.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamAiComparison(
    val similarities: List<DreamComparisonFinding>,
    val differences: List<DreamComparisonFinding>,
)
