package com.meldelia.app.core.analysis.patterns

/**
 * Internal descriptive-state marker. It is not public API.
 */
internal data object DescriptiveImmutableMarker
