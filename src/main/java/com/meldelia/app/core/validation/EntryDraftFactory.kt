/*
 * Builds a blank entry stamped with the current local date, time and zone. The instant comes from
 * the injected clock, and the zone is read through the provider on each call. All text, list and
 * type fields start empty, Other or unspecified, and significance starts at zero.
 */
package com.meldelia.app.core.validation

import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import java.time.Clock
import java.time.ZoneId
import java.time.temporal.ChronoUnit

class EntryDraftFactory(
    private val clock: Clock,
    private val zoneIdProvider: () -> ZoneId,
) {
    fun create(): EntryValues {
        // The zone is read once so that the date, the time and the stored zone id all agree.
        val zone = zoneIdProvider()
        // Seconds and smaller units are dropped. For example, 14:37:52.4 becomes 14:37.
        val localDateTime = clock.instant().atZone(zone).toLocalDateTime().truncatedTo(ChronoUnit.MINUTES)
        return EntryValues(
            eventDate = localDateTime.toLocalDate(),
            eventTime = localDateTime.toLocalTime(),
            eventZoneId = zone.id,
            triggerEvent = "",
            matchingEvent = "",
            timeGap = TimeGap(category = TimeGapCategory.Unspecified),
            type = SynchronicityType.Other,
            matchingType = SynchronicityType.Other,
            source = SynchronicitySource.Other,
            tags = emptyList(),
            significance = 0,
            notes = null,
            location = null,
            people = emptyList(),
        )
    }
}
