@file:JvmName("DreamJournalKt")

package com.meldelia.app.core.model

/** Tag that makes a canonical entry appear in the dream-journal view. */
const val DREAM_JOURNAL_TAG = "dream"

/** Maximum length of a dream narrative, in code points. */
const val DREAM_NARRATIVE_CODE_POINT_LIMIT = 10_000

/** Derives a dream title from the first line of the narrative, up to 80 code points. */
fun dreamTitleFromNarrative(narrative: String): String {
    // The outer trim skips leading blank lines, so "\n\n Flight" gives the title "Flight". An
    // empty narrative gives an empty title.
    val firstLine = narrative.trim()
        .lineSequence()
        .firstOrNull()
        .orEmpty()
        .trim()
    // Counting code points keeps surrogate pairs whole. A line of 100 code points keeps its first
    // 80.
    val count = firstLine.codePointCount(0, firstLine.length).coerceAtMost(80)
    return firstLine.substring(0, firstLine.offsetByCodePoints(0, count))
}

/**
 * The match ignores case and surrounding spaces, so " Dream " also counts.
 */
internal fun List<String>.containsDreamTag(): Boolean =
    any { it.trim().equals(DREAM_JOURNAL_TAG, ignoreCase = true) }

/** Whether these form values are tagged as a dream. */
fun EntryValues.isDreamJournalEntry(): Boolean = tags.containsDreamTag()

/** Whether this record is tagged as a dream. */
val SynchronicityEntry.isDreamJournalEntry: Boolean
    get() = tags.containsDreamTag()
