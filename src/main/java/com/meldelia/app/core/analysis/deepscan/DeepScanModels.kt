/*
 * Shared precondition helpers for deep scan models; each one throws `IllegalArgumentException`
 * through `require` when its input breaks the rule.
 */
package com.meldelia.app.core.analysis.deepscan

import java.util.UUID

internal fun requireFiniteNonNegative(label: String, value: Double?) {
    require(
        value == null ||
            (value.isFinite() && value >= 0.0)
    ) {
        "$label must be finite and nonnegative"
    }
}

fun requireCanonicalUuid(id: String) {
    // Round-tripping rejects forms that `fromString` accepts, such as uppercase hex. Malformed
    // input throws from `fromString` itself.
    require(UUID.fromString(id).toString() == id) { "ID must be a canonical UUID" }
}

fun String.requireBoundedText(
    label: String,
    maximumCodePoints: Int,
) {
    require(this.isNotBlank() && this == trim()) { "$label must be trimmed and nonblank" }
    // Counts code points, not UTF-16 chars, so a surrogate pair uses one unit of the limit.
    require(this.codePointCount(0, length) <= maximumCodePoints) { "$label exceeds its limit" }
}
