/*
 * Picks up to three earlier dreams that share accepted, evidenced motif findings with a given
 * dream. Each earlier dream is anchored on its first shared motif, and a window of its notes is
 * cut around that anchor's evidence. Shared findings whose excerpt lies in that window become
 * passages. Candidates are ranked by passage count, then recency, then entry id, and labelled
 * prior-1 onward.
 */
package com.meldelia.app.core.analysis.dreams

class DreamPriorDreamSelector {
    fun select(snapshot: DreamSnapshot, entryId: String): List<DreamComparisonCandidate> {
        // An unknown entry id yields an empty list, not an error.
        val current = snapshot.dreams.firstOrNull { it.entry.id == entryId } ?: return emptyList()
        // Keyed by feature; with duplicate features the last finding wins, and its first excerpt
        // becomes currentQuote.
        val currentAccepted = current.findings
            .filter { it.accepted && it.evidence.any() }
            .associateBy { it.feature }

        return snapshot.dreams.mapNotNull { prior ->
            if (prior.entry.eventAt >= current.entry.eventAt || prior.entry.id == entryId) return@mapNotNull null

            val sharedAccepted = prior.findings.filter {
                it.accepted && it.evidence.any() && it.feature in currentAccepted
            }
            // The anchor follows the prior dream's finding order, and dreams with no shared motif
            // are skipped.
            val anchor = sharedAccepted.firstOrNull {
                it.feature.kind == DreamFeatureKind.Motif
            } ?: return@mapNotNull null

            val anchorEvidence = anchor.evidence.first()
            // A prior dream without notes is skipped even when motifs match.
            val notes = prior.entry.notes ?: return@mapNotNull null
            // Excerpt of up to 500 code points starting 100 chars before the anchor evidence,
            // never starting in the middle of a surrogate pair.
            var start = (anchorEvidence.start - 100).coerceAtLeast(0)
            if (start > 0 && Character.isLowSurrogate(notes[start])) {
                start--
            }
            // For example, from start 50 with 700 code points left, 500 are taken; with 120 left,
            // the window runs to the end.
            val end = notes.offsetByCodePoints(start, minOf(500, notes.codePointCount(start, notes.length)))
            val window = notes.substring(start, end)

            // A finding counts only if one of its excerpts lies wholly inside the window.
            val matches = sharedAccepted.mapNotNull { finding ->
                val evidence = finding.evidence.firstOrNull { it.excerpt in window }
                    ?: return@mapNotNull null
                DreamSharedPassage(
                    feature = finding.feature,
                    currentQuote = currentAccepted.getValue(finding.feature).evidence.first().excerpt,
                    priorQuote = evidence.excerpt,
                )
            }
            // Checked again because the anchor's own excerpt may not fit inside the window.
            if (matches.none { it.feature.kind == DreamFeatureKind.Motif }) return@mapNotNull null

            // The ref stays blank until ranking assigns prior-N.
            DreamComparisonCandidate(
                ref = "",
                entryId = prior.entry.id,
                contentFingerprint = prior.contentFingerprint,
                title = prior.entry.triggerEvent,
                eventAtEpochMillis = prior.entry.eventAt.toEpochMilli(),
                eventZoneId = prior.entry.eventZoneId,
                excerpt = window,
                sharedPassages = matches,
            )
        }
            .sortedWith(
                compareByDescending<DreamComparisonCandidate> { it.sharedPassages.size }
                    .thenByDescending { it.eventAtEpochMillis }
                    .thenBy { it.entryId },
            )
            .take(3)
            .mapIndexed { index, candidate -> candidate.copy(ref = "prior-${index + 1}") }
    }
}
