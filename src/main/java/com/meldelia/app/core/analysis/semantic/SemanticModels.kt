/*
 * Small shared helpers for the semantic code.
 */
package com.meldelia.app.core.analysis.semantic

import kotlin.ranges.IntRange

internal fun Collection<*>.inSize(range: IntRange): Boolean = size in range

/**
 * Trims, then lowercases without regard to locale, so "  Sea " becomes "sea".
 */
fun normalizedSemanticText(value: String): String = value.trim().lowercase()
