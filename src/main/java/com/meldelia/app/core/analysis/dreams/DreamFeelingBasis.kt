/*
 * Marks whether a feeling was stated explicitly or inferred, each with a storage key.
 */
package com.meldelia.app.core.analysis.dreams

enum class DreamFeelingBasis(val storageKey: String) {
    Explicit("explicit"),
    Inferred("inferred"),
}
