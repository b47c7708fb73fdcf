package com.meldelia.app.core.analysis.patterns

/**
 * Distinguishes the private all-fields constructor of
 * [RobustnessAnalysisResult.Evaluated] from its public constructor.
 */
internal data object RobustnessImmutableMarker
