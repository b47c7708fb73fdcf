package com.meldelia.app.feature.timeline

import com.meldelia.app.core.model.SynchronicityEntry

import java.time.LocalDate

/**
 * Entradas da timeline agrupadas por data civil local.
 */
data class TimelineSection(
    val localDate: LocalDate,
    val entries: List<SynchronicityEntry>,
)
