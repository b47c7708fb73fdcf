/*
 * Singleton passed as the last argument of the policy's private primary constructor.
 */
package com.meldelia.app.core.analysis.patterns

internal data object PatternsAnalysisPolicyMarker
