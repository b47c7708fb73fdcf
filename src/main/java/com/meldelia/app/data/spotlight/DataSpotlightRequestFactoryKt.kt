/*
 * Truncates strings by Unicode code points, keeping surrogate pairs whole.
 */
package com.meldelia.app.data.spotlight

internal fun String.takeCodePoints(maximum: Int): String {
    val count = codePointCount(0, length)
    return if (count <= maximum) this else substring(0, offsetByCodePoints(0, maximum))
}
