/*
 * Converts a SynchronicityEntry into an AnalysisEntry. Categories and identities become a
 * normalized key plus display text, the event instant becomes local calendar fields, and each text
 * field becomes word, word-pair and number features. extract drives the work: identity normalizes
 * single values, category lets custom types override built-in ones, textFeatures tokenizes, and
 * numberFeature labels each number literal. The extractor keeps no per-call state; its regexes and
 * stop words live in the companion object.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.analysis.TimeOfDayBucket
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicityType
import java.time.ZoneId
import java.util.Locale

/**
 * Matches runs of Unicode separators or regex whitespace, so a tab followed by a no-break space
 * collapses to one space.
 */
private val ANALYSIS_WHITESPACE = Regex("[\\p{Z}\\s]+")

/** Trims both Kotlin whitespace and Unicode space separators from each end. */
internal fun String.trimUnicodeWhitespace(): String =
    trim { it.isWhitespace() || Character.isSpaceChar(it) }

/** Trims, collapses inner whitespace runs to a single space, and lowercases with the root locale. */
internal fun normalizeAnalysisKey(value: String): String =
    ANALYSIS_WHITESPACE.replace(value.trimUnicodeWhitespace(), " ").lowercase(Locale.ROOT)

/** One normalized word or word pair and the text shown for it. */
data class TextTermFeature(val normalizedKey: String, val displayName: String)

data class ThemeFeature(val stableKey: String, val displayName: String)

data class TextFieldFeatures(
    val unigrams: List<TextTermFeature>,
    val bigrams: List<TextTermFeature>,
    val themes: List<ThemeFeature>,
    val numbers: List<NumberFeature>,
)

/**
 * Turns an entry into its feature row. Local date and time are read in the entry's own zone.
 * No theme lexicon exists, so theme lists stay empty.
 */
class AnalysisEntryFeatureExtractor {
    fun extract(entry: SynchronicityEntry): AnalysisEntry {
        // ZoneId.of throws for an unknown or malformed zone ID, so a bad stored zone aborts
        // extraction.
        val local = entry.eventAt.atZone(ZoneId.of(entry.eventZoneId))
        val isoWeekday = local.dayOfWeek.value
        val trigger = textFeatures(listOf(entry.triggerEvent))
        val matching = textFeatures(listOf(entry.matchingEvent))
        // Notes are optional; a null gives no fields and therefore all-empty feature lists.
        val description = textFeatures(listOfNotNull(entry.notes))
        // witnessIdentity is never null: a blank customSource falls back to the built-in source.
        // Hours 22 through 5 map to Night. combinedText dedupes across all three fields, but its
        // bigrams never span two fields.
        return AnalysisEntry(
            entryId = entry.id,
            sourceEntry = entry,
            triggerCategory = category(entry.type, entry.triggerCustomType),
            matchingCategory = category(entry.matchingType, entry.matchingCustomType),
            witnessIdentity = identity(entry.customSource) ?: IdentityFeature(entry.source.storageKey, entry.source.name.enumDisplayName()),
            tags = entry.tags.mapNotNull(::identity),
            people = entry.people.mapNotNull(::identity),
            location = identity(entry.location),
            localDate = local.toLocalDate(),
            hour = local.hour,
            timeOfDayBucket = when (local.hour) {
                in 6..11 -> TimeOfDayBucket.Morning
                in 12..16 -> TimeOfDayBucket.Afternoon
                in 17..21 -> TimeOfDayBucket.Evening
                else -> TimeOfDayBucket.Night
            },
            isoWeekday = isoWeekday,
            isWeekend = isoWeekday == 6 || isoWeekday == 7,
            month = local.month,
            triggerText = trigger,
            matchingText = matching,
            descriptionText = description,
            combinedText = textFeatures(listOfNotNull(entry.triggerEvent, entry.matchingEvent, entry.notes)),
        )
    }

    // A non-blank custom type overrides the built-in one and is prefixed, so " Lucky  Coin " gives
    // key "custom:lucky coin" and display "Lucky  Coin".
    private fun category(type: SynchronicityType, customType: String?): IdentityFeature =
        identity(customType)?.let { IdentityFeature("custom:${it.normalizedKey}", it.displayName) }
            ?: IdentityFeature(type.storageKey, type.name.enumDisplayName())

    private fun identity(value: String?): IdentityFeature? {
        // Null, empty and whitespace-only values all give null, which is how mapNotNull drops
        // blank tags and people.
        val display = value?.trimUnicodeWhitespace().orEmpty()
        return if (display.isEmpty()) null else IdentityFeature(normalizeAnalysisKey(display), display)
    }

    // Bigrams pair words that stand next to each other in one field, both kept as unigrams; every
    // list keeps first appearance order.
    private fun textFeatures(fields: List<String>): TextFieldFeatures {
        val unigrams = ArrayList<TextTermFeature>()
        val bigrams = ArrayList<TextTermFeature>()
        val numbers = ArrayList<NumberFeature>()
        // Words come from the normalized, lowercased text, but numbers are read from the raw
        // field.
        fields.forEach { field ->
            val allWords = WORD.findAll(normalizeAnalysisKey(field)).map { it.value }.toList()
            // A term needs at least three characters and must not be a stop word, so "on" and
            // "the" drop out while "owl" stays.
            val isTerm = { word: String -> word.length >= 3 && word !in STOP_WORDS }
            allWords.filter(isTerm).forEach { unigrams += TextTermFeature(it, it) }
            // A pair forms only when both neighbours are terms, so "the red owl flew" yields "red
            // owl" and "owl flew" but no pair with "the".
            allWords.zipWithNext { a, b -> if (isTerm(a) && isTerm(b)) bigrams += TextTermFeature("$a $b", "$a $b") }
            // The clock alternative is tried first at each position, so "7:30" stays one literal,
            // while "123:45" gives "123" and then "45".
            NUMBER.findAll(field).forEach { numbers += numberFeature(it.value) }
        }
        // The first occurrence wins, so each list keeps text order; numbers dedupe by key only.
        return TextFieldFeatures(
            unigrams.distinct(),
            bigrams.distinct(),
            emptyList(),
            numbers.distinctBy { it.normalizedKey },
        )
    }

    private fun numberFeature(literal: String): NumberFeature {
        // Colons are dropped, so "12:21" is tested as the digits "1221" and counts as Mirrored.
        val digits = literal.filter(Char::isDigit)
        val kinds = buildList {
            // Every literal gets exactly one of Clock or Integer, decided by the presence of a
            // colon.
            add(if (':' in literal) NumberKind.Clock else NumberKind.Integer)
            // For example, "777" is RepeatedDigits and also Mirrored, while single digits get
            // neither.
            if (digits.length >= 2 && digits.all { it == digits[0] }) add(NumberKind.RepeatedDigits)
            if (digits.length >= 2 && digits == digits.reversed()) add(NumberKind.Mirrored)
            // Only runs that rise by one count, with no wraparound, so "4567" qualifies but "321"
            // and "890" do not.
            if (digits.length >= 3 && digits.zipWithNext().all { (a, b) -> b - a == 1 }) add(NumberKind.Sequence)
        }
        // Filtering NumberKind.entries orders the kinds by declaration, not by the order they were
        // added.
        return NumberFeature(literal, literal, NumberKind.entries.filter { it in kinds })
    }

    private companion object {
        /**
         * Apostrophes stay inside words, so "it's" is one token and can match its stop-word entry.
         */
        val WORD = Regex("[\\p{L}\\p{N}']+")
        val NUMBER = Regex("\\d{1,2}:\\d{2}|\\d+")
        val STOP_WORDS = setOf(
            "the", "and", "for", "that", "this", "with", "was", "were", "are", "but", "not", "you",
            "had", "has", "have", "his", "her", "she", "him", "they", "them", "then", "than", "there",
            "from", "into", "about", "just", "again", "when", "what", "which", "who", "out", "all",
            "its", "it's", "our", "one", "saw", "got", "very", "also", "some", "same",
        )
    }
}
