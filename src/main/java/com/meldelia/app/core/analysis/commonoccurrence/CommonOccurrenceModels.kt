/*
 * Validates that an optional fraction is null or finite within 0.0..1.0.
 */
package com.meldelia.app.core.analysis.commonoccurrence

internal fun requireNormalized(
    name: String,
    value: Double?,
) {
    require(value == null || (value.isFinite() && value in 0.0..1.0)) {
        "$name must be finite and within 0.0..1.0"
    }
}
