package com.meldelia.app.core.analysis.semantic

/**
 * Being private, this object is visible only inside this file.
 */
private data object SemanticImmutableMarker
