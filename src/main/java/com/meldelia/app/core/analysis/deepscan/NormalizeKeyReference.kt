/*
 * Lets normalizeKey be called through an object, as NormalizeKeyReference(value).
 */
package com.meldelia.app.core.analysis.deepscan

private object NormalizeKeyReference {
    operator fun invoke(value: String): String = normalizeKey(value)
}
