/*
 * Declares an internal singleton marker object with no members or state.
 */
package com.meldelia.app.core.analysis.spotlight

internal data object DataSpotlightImmutableMarker
