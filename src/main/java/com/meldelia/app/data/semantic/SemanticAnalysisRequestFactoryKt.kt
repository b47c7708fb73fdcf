/*
 * Truncates a string to at most the given number of code points without splitting a surrogate
 * pair.
 */
@file:JvmName("SemanticAnalysisRequestFactoryKt")

package com.meldelia.app.data.semantic

internal fun String.takeCodePoints(maximum: Int): String {
    val count = codePointCount(0, length)
    return if (count <= maximum) this else substring(0, offsetByCodePoints(0, maximum))
}
