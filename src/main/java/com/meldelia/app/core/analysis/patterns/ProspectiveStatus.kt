/*
 * Outcomes that can be assigned when a discovered pattern is checked against later entries.
 */
package com.meldelia.app.core.analysis.patterns

enum class ProspectiveStatus {
    NotEnoughFutureData,
    Pending,
    Continuing,
    Strengthening,
    Weakening,
    NotReproduced,
}
