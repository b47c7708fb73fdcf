package com.meldelia.app.core.analysis.deepscan

/**
 * Private to this file, so no other file can refer to it.
 */
private data object DeepScanImmutableMarker
