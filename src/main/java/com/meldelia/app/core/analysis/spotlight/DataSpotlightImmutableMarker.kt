package com.meldelia.app.core.analysis.spotlight

/**
 * Private to this file, so no other file can reference it.
 */
private data object DataSpotlightImmutableMarker
