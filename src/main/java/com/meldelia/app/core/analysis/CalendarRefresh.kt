/*
 * Turns calendar moments into refresh ticks for the screens that depend on them. Each boundary
 * function takes an instant, a zone and a locale and returns the next future instant at which
 * something calendar-related changes. calendarRefreshFlow runs a loop that sleeps until the chosen
 * boundary and then emits Unit. Each emission of providerChanges cancels that loop and starts a
 * new one. The loop reads zone and locale again on every pass, so a change reaches the next wait.
 */
package com.meldelia.app.core.analysis

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive

private const val DAYS_PER_WEEK = 7

/**
 * Relies on Morning starting before Afternoon and Afternoon before Evening. Any time outside
 * Morning through Evening, such as the early hours before Morning starts, falls through to
 * Evening.
 */
fun greetingPeriodAt(instant: Instant, zoneId: ZoneId): GreetingPeriod {
    val time = instant.atZone(zoneId).toLocalTime()
    return when {
        time >= GreetingPeriod.Morning.startsAt &&
            time < GreetingPeriod.Afternoon.startsAt -> GreetingPeriod.Morning
        time >= GreetingPeriod.Afternoon.startsAt &&
            time < GreetingPeriod.Evening.startsAt -> GreetingPeriod.Afternoon
        else -> GreetingPeriod.Evening
    }
}

/**
 * Collects candidates: the next local midnight, the next start of each greeting period and the
 * next week start. It then keeps only those later than now and returns the earliest.
 */
fun nextHomeCalendarBoundary(now: Instant, zoneId: ZoneId, locale: Locale): Instant {
    val currentZonedDateTime = now.atZone(zoneId)
    val boundaries =
        buildList {
            add(currentZonedDateTime.toLocalDate().plusDays(1).atStartOfDay(zoneId).toInstant())
            GreetingPeriod.entries.forEach { period ->
                add(nextLocalTime(now, zoneId, period.startsAt))
            }
            add(nextWeekBoundary(now, zoneId, locale))
        }
    return checkNotNull(
        boundaries
            .filter { boundary -> boundary > now }
            .minOrNull(),
    )
}

/**
 * The stats screen changes only at week starts, so it ignores greeting periods and midnights.
 */
fun nextStatsCalendarBoundary(now: Instant, zoneId: ZoneId, locale: Locale): Instant =
    nextWeekBoundary(now, zoneId, locale)

fun calendarRefreshFlow(
    clock: Clock,
    currentZoneProvider: () -> ZoneId,
    localeProvider: () -> Locale,
    nextBoundary: (Instant, ZoneId, Locale) -> Instant,
    providerChanges: Flow<Unit> = emptyFlow(),
): Flow<Unit> =
    providerChanges
        .map { true }
        .onStart { emit(false) }
        .transformLatest { refreshImmediately ->
            emitAll(
                flow {
                    // Only restarts caused by providerChanges emit at once. The first start,
                    // marked false by onStart, waits for the first boundary.
                    if (refreshImmediately) {
                        emit(Unit)
                    }
                    emitAll(
                        scheduledCalendarRefreshFlow(
                            clock = clock,
                            currentZoneProvider = currentZoneProvider,
                            localeProvider = localeProvider,
                            nextBoundary = nextBoundary,
                        ),
                    )
                },
            )
        }

private fun scheduledCalendarRefreshFlow(
    clock: Clock,
    currentZoneProvider: () -> ZoneId,
    localeProvider: () -> Locale,
    nextBoundary: (Instant, ZoneId, Locale) -> Instant,
): Flow<Unit> =
    flow {
        while (coroutineContext.isActive) {
            val now = clock.instant()
            val boundary = nextBoundary(now, currentZoneProvider(), localeProvider())
            // Rounding up keeps the wake from landing before the boundary. An early wake would
            // emit, find the same boundary again and emit twice.
            delay(Duration.between(now, boundary).ceilToMillis())
            emit(Unit)
        }
    }

private fun nextLocalTime(now: Instant, zoneId: ZoneId, time: LocalTime): Instant {
    val currentZonedDateTime = now.atZone(zoneId)
    val todayCandidate = currentZonedDateTime.toLocalDate().atTime(time)
        .atZone(zoneId)
        .toInstant()
    return if (todayCandidate > now) {
        todayCandidate
    } else {
        currentZonedDateTime.toLocalDate().plusDays(1).atTime(time)
            .atZone(zoneId)
            .toInstant()
    }
}

private fun nextWeekBoundary(now: Instant, zoneId: ZoneId, locale: Locale): Instant {
    val today = now.atZone(zoneId).toLocalDate()
    val firstDayOfWeek = WeekFields.of(locale).firstDayOfWeek
    // Monday is the first day (value 1) and today is Wednesday (value 3), so (1 - 3) mod 7 gives 5
    // days, which lands on next Monday. On a Monday itself, 0 becomes 7, so the result is always a
    // later day.
    val daysUntilNextStart =
        (firstDayOfWeek.value - today.dayOfWeek.value)
            .mod(DAYS_PER_WEEK)
            .takeIf { it != 0 }
            ?: DAYS_PER_WEEK
    return today.plusDays(daysUntilNextStart.toLong())
        .atStartOfDay(zoneId)
        .toInstant()
}

/**
 * A wait of 1,000,500 ns gives 1 whole ms plus a remainder, so it rounds to 2 ms. A zero or
 * negative wait throws IllegalArgumentException instead of letting the loop spin.
 */
private fun Duration.ceilToMillis(): Long {
    require(!isNegative && !isZero) { "Calendar boundary must be in the future" }
    val wholeMillis = toMillis()
    val hasSubMillisecondRemainder = !minusMillis(wholeMillis).isZero
    return (wholeMillis + if (hasSubMillisecondRemainder) 1 else 0).coerceAtLeast(1)
}
