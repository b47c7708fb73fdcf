/*
 * Singleton tag giving private constructors a signature distinct from public ones.
 */
package com.meldelia.app.core.analysis.dreams

internal data object DreamImmutableMarker
