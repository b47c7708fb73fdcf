/*
 * Declares a memberless marker object, visible only within its module.
 */
package com.meldelia.app.core.analysis.patterns

internal data object PatternRankingImmutableMarker
