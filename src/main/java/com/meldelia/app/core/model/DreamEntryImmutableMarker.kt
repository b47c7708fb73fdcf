package com.meldelia.app.core.model

/** Marks instances built through the constructor that copies tag and people lists. */
internal data object DreamEntryImmutableMarker
