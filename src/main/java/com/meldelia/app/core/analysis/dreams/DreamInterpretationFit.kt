/*
 * Three fit levels, each with a stable lowercase key for storage.
 */
package com.meldelia.app.core.analysis.dreams

enum class DreamInterpretationFit(val storageKey: String) {
    Fits("fits"),
    PartlyFits("partly_fits"),
    DoesNotFit("does_not_fit"),
}
