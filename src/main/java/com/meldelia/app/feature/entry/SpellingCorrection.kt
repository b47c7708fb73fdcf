/*
 * Holds a flagged word's span and suggestions, and replaces that span with one chosen suggestion.
 */
package com.meldelia.app.feature.entry

data class SpellingCorrection(
    val start: Int,
    val end: Int,
    val word: String,
    val suggestions: List<String>
) {
    fun applyTo(text: String, replacement: String): String {
        // Any failed check returns text unchanged; end is exclusive, so start 0 and end 3 cover
        // three characters.
        if (start < 0 || end <= start || end > text.length) return text
        if (replacement !in suggestions) return text
        if (text.substring(start, end) != word) return text
        return text.replaceRange(start, end, replacement)
    }
}
