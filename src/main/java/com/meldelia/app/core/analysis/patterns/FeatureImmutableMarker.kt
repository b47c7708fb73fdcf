package com.meldelia.app.core.analysis.patterns

/**
 * Internal feature-state marker. It is not public API.
 */
internal data object FeatureImmutableMarker
