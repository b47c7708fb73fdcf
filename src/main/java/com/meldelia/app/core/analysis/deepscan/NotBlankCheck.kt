/*
 * Returns true when the string holds at least one non-whitespace character, using isNotBlank.
 */
package com.meldelia.app.core.analysis.deepscan

private object NotBlankCheck {
    operator fun invoke(value: String): Boolean = value.isNotBlank()
}
