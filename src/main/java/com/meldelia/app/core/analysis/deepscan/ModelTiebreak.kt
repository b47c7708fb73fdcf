/*
 * Extends a comparator with a tie-break on each record's provenance model, used only when the
 * wrapped comparator returns zero; compare casts to SemanticAnalysisRecord and requireNotNull
 * throws for missing provenance.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord

private class ModelTiebreak<T>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = thenBy.compare(a, b).let { result ->
        if (result == 0) {
            compareValues(
                requireNotNull((a as SemanticAnalysisRecord).provenance).model,
                requireNotNull((b as SemanticAnalysisRecord).provenance).model,
            )
        } else {
            result
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Comparator<T>.thenModel(): Comparator<T> = ModelTiebreak(this)
