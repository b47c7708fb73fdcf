/*
 * Holds an immutable, validated pattern candidate: a normalized canonical key, a display label,
 * metrics, supporting entry IDs, a stage ceiling and an optional complement average significance.
 * The public constructor converts the entry list with ownedImmutableList and supplies the private
 * marker. The init block then checks every instance, whichever constructor built it. Because init
 * guarantees that recurrenceSpanDays is present, recurrenceSpan can unwrap it without failing on
 * any constructed candidate.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Duration
import java.util.Locale

@ConsistentCopyVisibility
data class PatternCandidate private constructor(
    val canonicalKey: String,
    val displayLabel: String,
    val kind: PatternKind,
    val section: PatternSection,
    val metrics: PatternMetrics,
    val supportingEntryIds: List<String>,
    val stageCeiling: EvidenceStage,
    val complementAverageSignificance: Double?,
    private val immutableMarker: DescriptiveImmutableMarker
) {
    /**
     * complementAverageSignificance defaults to null, which is the only value allowed for kinds
     * other than Significance.
     */
    constructor(
        canonicalKey: String,
        displayLabel: String,
        kind: PatternKind,
        section: PatternSection,
        metrics: PatternMetrics,
        supportingEntryIds: List<String>,
        stageCeiling: EvidenceStage,
        complementAverageSignificance: Double? = null
    ) : this(
        canonicalKey,
        displayLabel,
        kind,
        section,
        metrics,
        supportingEntryIds.ownedImmutableList(),
        stageCeiling,
        complementAverageSignificance,
        DescriptiveImmutableMarker
    )

    /**
     * This is computed on each read rather than stored. For example, recurrenceSpanDays of 14
     * yields a 14-day Duration.
     */
    val recurrenceSpan: Duration
        get() = Duration.ofDays(requireNotNull(metrics.recurrenceSpanDays))

    /**
     * Unlike Pattern, these checks sit in init, so they run for both constructors.
     */
    init {
        require(canonicalKey.isNotBlank()) { "Candidate canonical key must not be blank" }
        require(canonicalKey == canonicalKey.trim()) {
            "Candidate canonical key must not have surrounding whitespace"
        }
        // Locale.ROOT keeps this lowercase comparison independent of the default locale's casing
        // rules.
        require(canonicalKey == canonicalKey.lowercase(Locale.ROOT)) {
            "Candidate canonical key must be normalized to lowercase"
        }
        require(displayLabel.isNotBlank()) { "Candidate display label must not be blank" }
        require(supportingEntryIds.isNotEmpty()) { "Candidate evidence must not be empty" }
        require(supportingEntryIds.all(String::isNotBlank)) {
            "Candidate evidence IDs must not be blank"
        }
        // distinct() drops repeats, so any duplicate shrinks the size and fails the check. For
        // example, [a, b, a] gives 2 versus 3.
        require(supportingEntryIds.distinct().size == supportingEntryIds.size) {
            "Candidate evidence IDs must be unique"
        }
        // Pattern only caps observedCount at its ID count, but a candidate requires exact equality
        // with its evidence.
        require(metrics.observedCount == supportingEntryIds.size) {
            "Candidate observed count must match its exact supporting evidence"
        }
        require(metrics.observedCount > 0) {
            "Candidate observed count must be positive"
        }
        // Since observedCount equals the evidence size, this also keeps observedCount at or below
        // sampleSize.
        require(supportingEntryIds.size <= metrics.sampleSize) {
            "Candidate evidence count must not exceed its sample size"
        }
        // Both occurrence bounds must be set, and the recurrenceSpan getter relies on the span
        // check that follows.
        require(metrics.firstOccurrence != null && metrics.lastOccurrence != null) {
            "Candidate occurrence bounds must be present"
        }
        require(metrics.recurrenceSpanDays != null) {
            "Candidate recurrence span must be present"
        }
        // A present average must be finite and lie within 1.0 through 5.0 inclusive, so NaN,
        // infinities, 0.5 and 5.1 are all rejected.
        complementAverageSignificance?.let { value ->
            require(
                value.isFinite() &&
                    value >= 1.0 &&
                    value <= 5.0
            ) {
                "Complement average significance must be finite and within 1 through 5"
            }
        }
        // Only Significance candidates may carry the average. Every other kind must leave it null.
        require(complementAverageSignificance == null || kind == PatternKind.Significance) {
            "Complement average significance belongs only to significance candidates"
        }
    }
}
