/*
 * Two decision values, each paired with a lowercase string storage key.
 */
package com.meldelia.app.core.analysis.dreams

enum class DreamDecision(val storageKey: String) {
    Confirm("confirm"),
    Exclude("exclude"),
}
