/*
 * Pairs an epoch minute with a zone ID string so both compare together as one value.
 */
package com.meldelia.app.data.analysis

internal data class AnalysisContext(
    val epochMinute: Long,
    val zoneId: String
)
