/*
 * Failure carrying an unmodifiable copy of per-field validation codes. It must hold at least one
 * issue.
 */
package com.meldelia.app.core.validation

class EntryValidationException(
    issues: Map<EntryField, ValidationCode>,
) : IllegalArgumentException("Entry validation failed") {
    val issues: Map<EntryField, ValidationCode> = issues.immutableMapSnapshot()

    init {
        require(this.issues.isNotEmpty()) { "Validation issues must not be empty" }
    }
}
