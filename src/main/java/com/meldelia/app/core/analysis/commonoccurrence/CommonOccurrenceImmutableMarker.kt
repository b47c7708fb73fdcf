package com.meldelia.app.core.analysis.commonoccurrence

/**
 * Internal marker held by every [CommonOccurrenceResult]. Because it is a
 * parameter of the private full constructor, results can only be created from
 * outside through the validating public constructor.
 */
internal object CommonOccurrenceImmutableMarker
