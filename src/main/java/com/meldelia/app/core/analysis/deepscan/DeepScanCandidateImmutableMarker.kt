/*
 * Declares an internal singleton data object with no members.
 */
package com.meldelia.app.core.analysis.deepscan

internal data object DeepScanCandidateImmutableMarker
