/*
 * Singleton token that gives the private snapshot constructor a distinct signature.
 */
package com.meldelia.app.core.analysis

internal data object AnalysisSnapshotMarker
