/*
 * Pairs an optional spotlight record with a flag telling whether the spotlight service is
 * available.
 */
package com.meldelia.app.feature.home

import com.meldelia.app.core.analysis.spotlight.DataSpotlightRecord

internal data class DataSpotlightObservation(
    val record: DataSpotlightRecord?,
    val serviceAvailable: Boolean,
)
