/*
 * Builds a DreamAiRequest from either a DreamEntry or a SynchronicityEntry, and returns null
 * unless the entry counts as a dream, has a non-blank narrative and passes isValidDreamAiRequest.
 * Both create methods feed the same validation, so callers get one null result for every rejection
 * reason.
 */
package com.meldelia.app.data.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import com.meldelia.app.core.model.DreamEntry
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.containsDreamTag
import com.meldelia.app.core.model.isDreamJournalEntry

private const val MAX_REFLECTION_CODE_POINTS = 200

class DreamAiRequestFactory {
    fun create(entry: DreamEntry, includeReflection: Boolean = false): DreamAiRequest? {
        if (!entry.tags.containsDreamTag()) return null
        val narrative = entry.narrative?.takeIf(String::isNotBlank) ?: return null
        // The waking reflection is attached only when includeReflection is true and it is
        // non-blank. takeIf turns an over-long request into null, not an exception.
        return DreamAiRequest(narrative, if (includeReflection) entry.wakingReflection?.takeIf(String::isNotBlank) else null)
            .takeIf(DreamAiRequest::isValidDreamAiRequest)
    }

    fun create(entry: SynchronicityEntry, includeReflection: Boolean = false): DreamAiRequest? {
        if (!entry.isDreamJournalEntry) return null
        val narrative = entry.notes?.takeIf(String::isNotBlank) ?: return null
        // For this entry type, matchingEvent plays the waking-reflection role and notes holds the
        // narrative.
        return DreamAiRequest(narrative, if (includeReflection) entry.matchingEvent.takeIf(String::isNotBlank) else null)
            .takeIf(DreamAiRequest::isValidDreamAiRequest)
    }
}

// Lengths are measured in Unicode code points, matching the limits given to the model.
fun DreamAiRequest.isValidDreamAiRequest(): Boolean {
    if (!narrative.validText(10_000)) return false
    if (wakingReflection?.validText(MAX_REFLECTION_CODE_POINTS) == false) return false
    // Both the question and the answer must be non-blank. The question can be at most 300 code
    // points and the answer at most 2,000.
    if (reflection?.let { !it.question.validText(300) || !it.answer.validText(2_000) } == true) return false
    // There can be at most 3 approved dreams, with distinct refs and distinct entryIds. matches
    // needs the whole ref to fit, so prior-1 passes while prior-4 and prior-12 fail.
    if (approvedDreams.size > 3 || approvedDreams.map { it.ref }.distinct().size != approvedDreams.size ||
        approvedDreams.map { it.entryId }.distinct().size != approvedDreams.size ||
        !approvedDreams.all { it.ref.matches(Regex("prior-[1-3]")) && it.excerpt.validText(500) }
    ) return false
    // There can be up to 5 associations with distinct ids. Each subject can be at most 80 code
    // points and each association at most 500.
    if (personalAssociations.size > 5 || personalAssociations.map { it.id }.distinct().size != personalAssociations.size) return false
    return personalAssociations.all { it.subject.validText(80) && it.association.validText(500) }
}

/**
 * A blank string always fails. The count uses code points, so a string of 200 emoji is 400 chars
 * long but counts as 200 and passes a limit of 200.
 */
fun String.validText(max: Int): Boolean = isNotBlank() && codePointCount(0, length) <= max
