/*
 * Pairs a SynchronicityEntry with its findings, a content fingerprint string and a
 * stale-corrections flag. Every public construction path sends findings through
 * ownedImmutableList, so holders of the object cannot see later changes made through the caller's
 * list.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.ownedImmutableList

/**
 * ConsistentCopyVisibility makes the generated five-parameter copy private, like the constructor,
 * so outside callers can only reach the four-parameter copy below.
 */
@ConsistentCopyVisibility
data class AnalyzedDream private constructor(
    val entry: SynchronicityEntry,
    val contentFingerprint: String,
    val findings: List<DreamFinding>,
    val hasStaleCorrections: Boolean,
    // Only reachable through the private constructor, so every public construction copies the findings.
    private val immutableMarker: DreamImmutableMarker,
) {
    /**
     * This is the public entry point, and hasStaleCorrections defaults to false.
     */
    constructor(
        entry: SynchronicityEntry,
        contentFingerprint: String,
        findings: List<DreamFinding>,
        hasStaleCorrections: Boolean = false,
    ) : this(
        entry = entry,
        contentFingerprint = contentFingerprint,
        findings = findings.ownedImmutableList(),
        hasStaleCorrections = hasStaleCorrections,
        immutableMarker = DreamImmutableMarker,
    )

    /**
     * Delegates to the public constructor, so even the default this.findings passes through
     * ownedImmutableList again.
     */
    fun copy(
        entry: SynchronicityEntry = this.entry,
        contentFingerprint: String = this.contentFingerprint,
        findings: List<DreamFinding> = this.findings,
        hasStaleCorrections: Boolean = this.hasStaleCorrections,
    ): AnalyzedDream = AnalyzedDream(
        entry = entry,
        contentFingerprint = contentFingerprint,
        findings = findings,
        hasStaleCorrections = hasStaleCorrections,
    )
}
