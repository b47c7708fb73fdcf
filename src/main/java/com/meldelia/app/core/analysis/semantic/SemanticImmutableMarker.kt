package com.meldelia.app.core.analysis.semantic

/**
 * Internal, so only this module can pass it to the private full constructors that take it.
 */
internal data object SemanticImmutableMarker
