/*
 * Result of validating an entry. It holds either validated values or at least one issue, never
 * both.
 */
package com.meldelia.app.core.validation

class EntryValidationResult(
    issues: Map<EntryField, ValidationCode>,
    val validatedValues: ValidatedEntryValues?,
) {
    val issues: Map<EntryField, ValidationCode> = issues.immutableMapSnapshot()
    val isValid: Boolean = validatedValues != null

    init {
        // With no issues and null values, or with issues alongside values, construction fails.
        require(issues.isEmpty() == isValid) {
            "A validation result must contain either validated values or one or more issues"
        }
    }
}
