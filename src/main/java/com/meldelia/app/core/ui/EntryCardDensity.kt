/*
 * Declares four enum constants with no attached data or behavior.
 */
package com.meldelia.app.core.ui

enum class EntryCardDensity {
    Summary,
    Journal,
    Timeline,
    Highlight,
}
