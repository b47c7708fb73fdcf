package com.meldelia.app.core.analysis.deepscan

/**
 * Private to this file, so nothing outside it can reference it.
 */
private data object DeepScanCandidateImmutableMarker
