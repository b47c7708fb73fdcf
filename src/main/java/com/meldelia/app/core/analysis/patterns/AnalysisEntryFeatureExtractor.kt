package com.meldelia.app.core.analysis.patterns

import java.util.Locale

private val ANALYSIS_WHITESPACE = Regex("[\\p{Z}\\s]+")

/** Trims both Kotlin whitespace and Unicode space separators from each end. */
internal fun String.trimUnicodeWhitespace(): String =
    trim { it.isWhitespace() || Character.isSpaceChar(it) }

/** Trims, collapses inner whitespace runs to a single space, and lowercases with the root locale. */
internal fun normalizeAnalysisKey(value: String): String =
    ANALYSIS_WHITESPACE.replace(value.trimUnicodeWhitespace(), " ").lowercase(Locale.ROOT)
