package com.meldelia.app.feature.entry

import com.meldelia.app.core.validation.EntryField
import com.meldelia.app.core.validation.EntryValidationPolicy
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.time.Duration
import java.util.Locale

fun parseCustomDurationMillis(
    input: String,
    unit: CustomDurationUnit,
    locale: Locale,
): Long? {
    val value = localizedBigDecimalOrNull(input, locale) ?: return null

    // Zero and negative durations are rejected before any scaling.
    if (value.signum() <= 0) return null

    // Rounds to whole milliseconds half up, so an amount worth 0.4 ms becomes 0 and fails the
    // lower bound below, while 0.5 ms becomes 1.
    val milliseconds = try {
        value
            .multiply(unit.millisecondsMultiplier)
            .setScale(0, RoundingMode.HALF_UP)
    } catch (_: ArithmeticException) {
        return null
    }

    val maximum = BigDecimal.valueOf(EntryValidationPolicy.MAX_CUSTOM_DURATION.toMillis())

    return if (
        milliseconds >= BigDecimal.ONE &&
        milliseconds <= maximum
    ) {
        try {
            milliseconds.longValueExact()
        } catch (_: ArithmeticException) {
            null
        }
    } else {
        null
    }
}

internal fun customDurationEditorValue(
    duration: Duration,
    locale: Locale,
): Pair<String, CustomDurationUnit> {
    val milliseconds = BigDecimal.valueOf(duration.toMillis())
    // Tries units from the last entry back and keeps the first that divides the milliseconds
    // exactly, falling back to Seconds.
    val unit = CustomDurationUnit.entries
        .reversed()
        .firstOrNull { candidate ->
            milliseconds.remainder(candidate.millisecondsMultiplier).signum() == 0
        }
        ?: CustomDurationUnit.Seconds
    val value = milliseconds
        .divide(unit.millisecondsMultiplier)
        .stripTrailingZeros()
        .toPlainString()
        .let { plain ->
            val separator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
            if (separator == '.') plain else plain.replace('.', separator)
        }
    return value to unit
}

internal fun customDurationErrorFor(
    input: String,
    unit: CustomDurationUnit,
    locale: Locale,
): CustomDurationError {
    // Repeats the parse checks so the error matches the step that fails; input passing them all
    // maps to InvalidNumber.
    val value = localizedBigDecimalOrNull(input, locale)
        ?: return CustomDurationError.InvalidNumber
    if (value.signum() <= 0) return CustomDurationError.OutOfRange

    val milliseconds = runCatching {
        value
            .multiply(unit.millisecondsMultiplier)
            .setScale(0, RoundingMode.HALF_UP)
    }.getOrElse {
        return CustomDurationError.OutOfRange
    }
    val maximum = BigDecimal.valueOf(EntryValidationPolicy.MAX_CUSTOM_DURATION.toMillis())
    return if (
        milliseconds >= BigDecimal.ONE &&
        milliseconds <= maximum
    ) {
        CustomDurationError.InvalidNumber
    } else {
        CustomDurationError.OutOfRange
    }
}

private fun localizedBigDecimalOrNull(input: String, locale: Locale): BigDecimal? {
    val text = input.trim()
    val decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
    if (decimalSeparator == '.') return text.toBigDecimalOrNull()

    // In a comma-decimal locale, text like 1.234,5 is refused rather than misread; grouping
    // separators are never stripped.
    if (text.contains(decimalSeparator) && text.contains('.')) return null

    return text
        .replace(decimalSeparator, '.')
        .toBigDecimalOrNull()
}

/**
 * Focus goes to the earliest field in FIRST_INVALID_ORDER that is invalid or has a pending list
 * input error; null when none.
 */
internal fun firstInvalidFocus(
    fields: Set<EntryField>,
    hasTagInputError: Boolean = false,
    hasPersonInputError: Boolean = false,
): NewEntryFocusField? = FIRST_INVALID_ORDER.firstNotNullOfOrNull { (field, focus) ->
    val invalidListInput = when (focus) {
        NewEntryFocusField.Tags -> hasTagInputError
        NewEntryFocusField.People -> hasPersonInputError
        else -> false
    }
    focus.takeIf { field in fields || invalidListInput }
}

/**
 * EventZone and EventTime share one focus target.
 */
private val FIRST_INVALID_ORDER = listOf(
    EntryField.Trigger to NewEntryFocusField.Trigger,
    EntryField.TriggerType to NewEntryFocusField.TriggerType,
    EntryField.Matching to NewEntryFocusField.Matching,
    EntryField.MatchingType to NewEntryFocusField.MatchingType,
    EntryField.TimeGap to NewEntryFocusField.TimeGap,
    EntryField.Source to NewEntryFocusField.Source,
    EntryField.Tags to NewEntryFocusField.Tags,
    EntryField.Significance to NewEntryFocusField.Significance,
    EntryField.Notes to NewEntryFocusField.Notes,
    EntryField.EventZone to NewEntryFocusField.EventTime,
    EntryField.EventTime to NewEntryFocusField.EventTime,
    EntryField.Location to NewEntryFocusField.Location,
    EntryField.People to NewEntryFocusField.People,
)
