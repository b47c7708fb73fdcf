/*
 * Extends a comparator with a last tie-break on semanticContentMetricKey, compared as strings,
 * applied only when the wrapped comparator returns zero; compare casts both elements to
 * SemanticAnalysisRecord.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.semantic.SemanticAnalysisRecord

private class ContentKeyTiebreak<T>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = thenBy.compare(a, b).let { result ->
        if (result != 0) result else compareValues(
            semanticContentMetricKey(a as SemanticAnalysisRecord),
            semanticContentMetricKey(b as SemanticAnalysisRecord),
        )
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Comparator<T>.thenContentKey(): Comparator<T> {
    return ContentKeyTiebreak(this)
}
