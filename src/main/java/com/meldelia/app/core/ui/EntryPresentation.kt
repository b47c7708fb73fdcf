/*
 * Turns synchronicity entries and their parts into display text: enum values map to string
 * resources, a card presentation is assembled during composition, durations become compact unit
 * labels, and dates and times become locale-aware strings. entryCardPresentation resolves each
 * label through the mapping functions and, for custom time gaps, through compactDurationLabel.
 * That function first uses compactDurationValue to choose a unit and rounding, then
 * formatCompactDurationAmount to format the number. The date and time helpers read the Context's
 * first configured locale and the device's 12- or 24-hour setting. The public
 * formatAnalysisTimestamp passes those resolved values to an internal overload that needs no
 * Context.
 */
package com.meldelia.app.core.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meldelia.app.R
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.model.isRatedSignificance
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Unit sizes in nanoseconds are kept as BigDecimal so compactDurationValue can compare and divide
 * exactly, with no Long rounding.
 */
private val NANOS_PER_MILLISECOND = BigDecimal("1000000")
private val NANOS_PER_SECOND = BigDecimal("1000000000")
private val NANOS_PER_MINUTE = BigDecimal("60000000000")
private val NANOS_PER_HOUR = BigDecimal("3600000000000")

@StringRes
fun sourceLabelResource(source: SynchronicitySource): Int =
    when (source) {
        SynchronicitySource.Tv -> R.string.entry_source_tv
        SynchronicitySource.Conversation -> R.string.entry_source_conversation
        SynchronicitySource.Radio -> R.string.entry_source_radio
        SynchronicitySource.Internet -> R.string.entry_source_internet
        SynchronicitySource.Book -> R.string.entry_source_book
        SynchronicitySource.Music -> R.string.entry_source_music
        SynchronicitySource.PhysicalWorld -> R.string.entry_source_physical_world
        SynchronicitySource.Thought -> R.string.entry_source_thought
        SynchronicitySource.Other -> R.string.entry_source_other
    }

@StringRes
fun typeLabelResource(type: SynchronicityType): Int =
    when (type) {
        SynchronicityType.Word -> R.string.entry_type_word
        SynchronicityType.Number -> R.string.entry_type_number
        SynchronicityType.Person -> R.string.entry_type_person
        SynchronicityType.Thought -> R.string.entry_type_thought
        SynchronicityType.Event -> R.string.entry_type_event
        SynchronicityType.Media -> R.string.entry_type_media
        SynchronicityType.Place -> R.string.entry_type_place
        SynchronicityType.Other -> R.string.entry_type_other
    }

@StringRes
fun timeGapLabelResource(category: TimeGapCategory): Int =
    when (category) {
        TimeGapCategory.Unspecified -> R.string.time_gap_not_provided
        TimeGapCategory.SameMoment -> R.string.time_gap_same_moment
        TimeGapCategory.UnderOneSecond -> R.string.time_gap_under_one_second
        TimeGapCategory.OneToFiveSeconds -> R.string.time_gap_one_to_five_seconds
        TimeGapCategory.FiveToThirtySeconds -> R.string.time_gap_five_to_thirty_seconds
        TimeGapCategory.ThirtySecondsToTwoMinutes -> R.string.time_gap_thirty_seconds_to_two_minutes
        TimeGapCategory.SeveralMinutes -> R.string.time_gap_several_minutes
        TimeGapCategory.Custom -> R.string.time_gap_custom
    }

@StringRes
fun significanceLabelResource(rating: Int): Int {
    // 0 means unrated
    require(rating == 0 || rating.isRatedSignificance()) {
        "Significance must be unrated or between 1 and 5"
    }
    // Ratings 1 to 5 share one summary string, so the caller supplies the number as a format
    // argument; 0 selects the not-rated text.
    return if (rating.isRatedSignificance()) R.string.significance_summary else R.string.significance_not_rated
}

fun Int.shouldShowSignificanceIndicator(): Boolean =
    isRatedSignificance()

@Composable
fun entryCardPresentation(
    entry: SynchronicityEntry,
    analyzedByGemini: Boolean = false,
): EntryCardPresentation {
    // A custom gap shows its stored duration in compact form. When customDuration is null, the
    // generic custom label is shown instead.
    val timeGapLabel = if (entry.timeGap.category == TimeGapCategory.Custom) {
        entry.timeGap.customDuration?.let { compactDurationLabel(it) } ?: stringResource(R.string.time_gap_custom)
    } else {
        stringResource(timeGapLabelResource(entry.timeGap.category))
    }
    // A custom source or custom trigger type, when set, replaces the built-in label for that
    // field.
    return EntryCardPresentation(
        sourcePresentationLabel(entry.customSource, stringResource(sourceLabelResource(entry.source))),
        entry.triggerCustomType ?: stringResource(typeLabelResource(entry.type)),
        timeGapLabel,
        entryCardIconFor(entry.type),
        analyzedByGemini,
    )
}

fun sourcePresentationLabel(customSource: String?, builtInLabel: String): String =
    customSource ?: builtInLabel

@Composable
fun compactDurationLabel(duration: Duration): String {
    val value = compactDurationValue(duration)
    // The Compose locale is converted to java.util.Locale through its language tag, so
    // NumberFormat uses the current UI locale's decimal separator.
    val locale = Locale.forLanguageTag(
        androidx.compose.ui.text.intl.Locale.current.toLanguageTag(),
    )
    val amount = formatCompactDurationAmount(value, locale)
    return when (value.unit) {
        CompactDurationUnit.Hours -> stringResource(R.string.duration_compact_hours, amount)
        CompactDurationUnit.Minutes -> stringResource(R.string.duration_compact_minutes, amount)
        CompactDurationUnit.Seconds -> stringResource(R.string.duration_compact_seconds, amount)
        CompactDurationUnit.Milliseconds ->
            stringResource(R.string.duration_compact_milliseconds, amount)
    }
}

// Picks the largest unit the duration reaches and rounds to that unit's precision.
internal fun compactDurationValue(duration: Duration): CompactDurationValue {
    require(!duration.isNegative) { "Duration must not be negative" }
    // The seconds and nano fields are combined into one exact nanosecond total, so a duration such
    // as 1.5 seconds keeps its fraction.
    val totalNanos = duration.seconds.toBigDecimal() * NANOS_PER_SECOND +
        duration.nano.toBigDecimal()
    // Example: 90 seconds is 90,000,000,000 nanos. That reaches a minute but not an hour, so it
    // becomes Minutes with precision 2. A zero duration falls through to Milliseconds with
    // precision 6.
    val (unit, nanosPerUnit, precision) = when {
        totalNanos >= NANOS_PER_HOUR -> Triple(CompactDurationUnit.Hours, NANOS_PER_HOUR, 2)
        totalNanos >= NANOS_PER_MINUTE -> Triple(CompactDurationUnit.Minutes, NANOS_PER_MINUTE, 2)
        totalNanos >= NANOS_PER_SECOND -> Triple(CompactDurationUnit.Seconds, NANOS_PER_SECOND, 3)
        else -> Triple(CompactDurationUnit.Milliseconds, NANOS_PER_MILLISECOND, 6)
    }
    // The division uses a fixed scale, so 90 seconds gives 1.50 minutes and stripTrailingZeros
    // turns it into 1.5. In the same way, 1500 nanos gives 0.001500 ms and becomes 0.0015.
    val amount = totalNanos
        .divide(nanosPerUnit, precision, RoundingMode.HALF_UP)
        .stripTrailingZeros()
    return CompactDurationValue(
        amount = amount,
        unit = unit,
        maximumFractionDigits = precision,
    )
}

fun formatCompactDurationAmount(value: CompactDurationValue, locale: Locale): String =
    NumberFormat.getNumberInstance(locale).apply {
        roundingMode = RoundingMode.HALF_UP
        // The fraction limit matches the scale used in compactDurationValue, so the formatter does
        // not round the amount again. A minimum of 0 prevents padding such as 1.50, and disabling
        // grouping keeps large hour counts free of separators.
        maximumFractionDigits = value.maximumFractionDigits
        minimumFractionDigits = 0
        isGroupingUsed = false
    }.format(value.amount)

fun formatEntryDate(context: Context, localDate: LocalDate): String {
    // The first locale in the configuration is preferred; the JVM default is used only if that
    // entry is null.
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .format(localDate)
}

fun formatEntryTime(context: Context, entry: SynchronicityEntry): String {
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    // The skeleton only names hour and minute fields. getBestDateTimePattern then orders them for
    // the locale and, for hm, adds the day-period marker.
    val skeleton = if (android.text.format.DateFormat.is24HourFormat(context)) "Hm" else "hm"
    // The time is shown in the zone recorded with the entry, not the device's current zone.
    val localTime = entry.eventAt.atZone(ZoneId.of(entry.eventZoneId))
    return DateTimeFormatter.ofPattern(
        android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton),
        locale,
    ).format(localTime)
}

/**
 * The date is also taken in the entry's recorded zone, so date and time agree near midnight.
 */
fun formatEntryTimestamp(context: Context, entry: SynchronicityEntry): String =
    context.getString(
        R.string.entry_timestamp_format,
        formatEntryDate(context, entry.eventAt.atZone(ZoneId.of(entry.eventZoneId)).toLocalDate()),
        formatEntryTime(context, entry),
    )

fun formatAnalysisTimestamp(
    context: Context,
    instant: Instant,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    val skeleton = if (android.text.format.DateFormat.is24HourFormat(context)) "Hm" else "hm"
    return formatAnalysisTimestamp(
        instant = instant,
        zoneId = zoneId,
        locale = locale,
        timePattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton),
        dateTimeFormat = context.getString(R.string.entry_timestamp_format),
    )
}

/**
 * This overload takes already-resolved locale, pattern and format strings, so it runs without an
 * Android Context.
 */
internal fun formatAnalysisTimestamp(
    instant: Instant,
    zoneId: ZoneId,
    locale: Locale,
    timePattern: String,
    dateTimeFormat: String,
): String {
    val analyzedAt = instant.atZone(zoneId)
    val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .format(analyzedAt)
    val time = DateTimeFormatter.ofPattern(timePattern, locale).format(analyzedAt)
    // dateTimeFormat receives the date as its first positional argument and the time as its
    // second, matching how formatEntryTimestamp fills the same resource.
    return String.format(locale, dateTimeFormat, date, time)
}
