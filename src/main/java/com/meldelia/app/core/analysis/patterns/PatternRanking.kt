/*
 * Turns analysed pattern candidates into scores, evidence stages, stable IDs and readable insight
 * text. derivedPatternScoreComponents reduces a candidate's metrics and a novelty value to factors
 * in 0..1, and calculatePatternScore multiplies them into one score. evidenceStage raises the
 * stage one gate at a time from that score and the metrics, then caps it by kind and support. IDs
 * are SHA-256 digests of namespaced, length-prefixed fields, so the same inputs give the same ID.
 * The overlap helpers and comparators let ranking compare candidates and order them
 * deterministically.
 */
package com.meldelia.app.core.analysis.patterns

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Deterministic quality score.  Independent uncertainty and novelty factors multiply the result:
 * uncertain or redundant candidates are suppressed rather than rescued by a high effect size.
 */
        fun calculatePatternScore(components: PatternScoreComponents): Double {
            // With personalRelevance in 0..1 this factor runs from 0.75 to 1, so relevance can
            // trim at most a quarter of the score; 0.5 gives 0.875.
            val relevanceFactor = 0.75 + components.personalRelevance * 0.25
            // Because the factors multiply, any zero factor makes the whole score zero. Example:
            // 0.6 × 0.8 × 0.5 × 0.875 × 1.0 = 0.21. The final clamp also turns a NaN or infinite
            // product into 0.
            return (components.effectStrength * components.evidenceReliability *
                components.temporalConsistency * relevanceFactor * components.novelty).toUnitComponent()
        }

fun adjustmentConclusionFor(robustness: Double?): AdjustmentConclusion? {
    // A null robustness skips validation and yields no conclusion. Any other value outside 0..1,
    // or not finite, throws IllegalArgumentException.
    if (robustness != null) {
        require(robustness.isFinite() && robustness in 0.0..1.0) {
            "Robustness must be finite and within 0 through 1"
        }
    }
    return when {
        robustness == null -> null
        // Example: 0.8 gives RemainsPresent, 0.65 gives Weakens and 0.49 gives
        // WeakensSubstantially.
        robustness >= REMAINS_PRESENT_MINIMUM_ROBUSTNESS -> AdjustmentConclusion.RemainsPresent
        robustness >= SUBSTANTIAL_WEAKENING_ROBUSTNESS_THRESHOLD -> AdjustmentConclusion.Weakens
        else -> AdjustmentConclusion.WeakensSubstantially
    }
}

/** Derived only from the pattern kind and its canonical key. */
        fun stablePatternId(kind: PatternKind, canonicalKey: String): String {
            // The key must be non-blank, trimmed and lowercase, so the same key in different
            // spellings cannot produce different IDs.
            requireNormalizedIdentity("Pattern canonical key", canonicalKey)
            // Kind name and key are hashed as separate fields, so changing either one changes the
            // ID.
            return versionedSha256(
                namespace = PATTERN_ID_NAMESPACE,
                components = listOf(kind.name, canonicalKey)
            )
        }

/** Derived only from the stable pattern ID; no insight text participates in identity. */
        fun stableInsightId(patternId: String): String {
            require(patternId.isNotBlank()) { "Pattern ID must not be blank" }
            // A separate namespace keeps an insight ID distinct from its pattern ID even though
            // both hash the same pattern identity.
            return versionedSha256(INSIGHT_ID_NAMESPACE, listOf(patternId))
        }

/**
 * Assigns conservative sequential stages. Frequency candidates and candidates with at most three
 * occurrences cannot exceed Emerging; recurrence/theme/number families cannot exceed Supported
 * unless they are chance-testable.
 */
        fun evidenceStage(
    candidate: RankablePatternCandidate,
    score: Double,
    policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production
): EvidenceStage {
    // The clamp maps NaN to 0, so a non-finite score fails every threshold below.
    val bounded = score.toUnitComponent()
    val metrics = candidate.metrics
    // Each gate requires the stage reached by the previous gate, so failing one gate also blocks
    // every later one.
    var stage = EvidenceStage.Observed
    if (metrics.sampleSize >= policy.preliminaryMinimumEntries &&
        metrics.observedCount >= policy.associationMinimumOccurrences &&
        bounded >= policy.emergingScoreThreshold
    ) {
        stage = EvidenceStage.Emerging
    }
    // probabilityPasses always lets non-chance-testable candidates through; chance-testable ones
    // need an FDR-adjusted probability at or below the threshold.
    if (stage >= EvidenceStage.Emerging &&
        metrics.sampleSize >= policy.permutationMinimumEntries &&
        metrics.observedCount >= policy.supportedMinimumOccurrences &&
        bounded >= policy.supportedScoreThreshold &&
        candidate.probabilityPasses(policy.supportedAdjustedProbabilityThreshold)
    ) {
        stage = EvidenceStage.Supported
    }
    // A missing robustness value makes this comparison null rather than true, which blocks Strong.
    if (stage >= EvidenceStage.Supported &&
        metrics.sampleSize >= policy.robustnessMinimumEntries &&
        metrics.observedCount >= policy.strongMinimumOccurrences &&
        bounded >= policy.strongScoreThreshold &&
        candidate.probabilityPasses(policy.strongAdjustedProbabilityThreshold) &&
        metrics.robustness?.let { it >= policy.strongRobustnessThreshold } == true
    ) {
        stage = EvidenceStage.Strong
    }
    // A missing recurrence span is read as -1, so it fails any non-negative span requirement.
    if (stage >= EvidenceStage.Strong &&
        metrics.sampleSize >= policy.highlyConsistentMinimumEntries &&
        metrics.observedCount >= policy.highlyConsistentMinimumOccurrences &&
        (metrics.recurrenceSpanDays ?: -1L) >= policy.highlyConsistentSpanDays &&
        bounded >= policy.highlyConsistentScoreThreshold &&
        candidate.probabilityPasses(policy.highlyConsistentAdjustedProbabilityThreshold) &&
        metrics.robustness?.let { it >= policy.highlyConsistentRobustnessThreshold } == true &&
        metrics.prospectiveStatus in HIGHLY_CONSISTENT_PROSPECTIVE_STATUSES
    ) {
        stage = EvidenceStage.HighlyConsistent
    }
    // The kind and support ceiling is applied last, so a candidate that passed every gate can
    // still be lowered here.
    return stage.minOf(candidate.absoluteStageCeiling())
}

        fun derivedPatternScoreComponents(
    candidate: RankablePatternCandidate,
    novelty: Double,
    policy: PatternsAnalysisPolicy = PatternsAnalysisPolicy.Production
): PatternScoreComponents {
    val metrics = candidate.metrics
    // Lift is measured as distance from 1, preferring adjusted, then generic, then raw lift; a
    // lift of 1.4 or 0.6 both give 0.4.
    val liftSignal = (metrics.adjustedLift ?: metrics.lift ?: metrics.rawLift)?.let { kotlin.math.abs(it - 1.0) }
    // Effect strength falls back from effect size to the lift signal, then to percentage, and
    // finally to 0.
    val effectStrength = metrics.effectSize ?: liftSignal ?: metrics.percentage ?: 0.0
    // The ratio reaches full reliability once the minimum is met, because it is clamped to 1
    // below; 10 entries against a minimum of 20 give 0.5.
    val sampleReliability = metrics.sampleSize.toDouble() / policy.preliminaryMinimumEntries
    val supportReliability = metrics.observedCount.toDouble() / policy.associationMinimumOccurrences
    // When no adjusted probability exists, non-chance-testable candidates get full reliability and
    // chance-testable ones get 0, which zeroes their evidence reliability.
    val probabilityReliability = metrics.fdrAdjustedProbability?.let { 1.0 - it }
        ?: if (!candidate.chanceTestable) 1.0 else 0.0
    // Example: sample 0.5 and support 1.0 average to 0.75, and an adjusted probability of 0.1
    // scales that to 0.675.
    val evidenceReliability = ((sampleReliability.toUnitComponent() + supportReliability.toUnitComponent()) / 2.0) * probabilityReliability
    // A zero span requirement counts as fully met, which also avoids dividing by zero.
    val spanReliability = if (policy.highlyConsistentSpanDays == 0L) 1.0 else (metrics.recurrenceSpanDays ?: 0L).toDouble() / policy.highlyConsistentSpanDays
    val volumeReliability = metrics.observedCount.toDouble() / policy.highlyConsistentMinimumOccurrences
    val temporalConsistency = (spanReliability.toUnitComponent() + volumeReliability.toUnitComponent()) / 2.0
    // Maps average significance 1..5 onto 0..1, so 3 gives 0.5; without a significance value the
    // neutral 0.5 is used.
    val personalRelevance = metrics.averageSignificance?.let { (it - MINIMUM_SIGNIFICANCE) / SIGNIFICANCE_SPAN } ?: NEUTRAL_PERSONAL_RELEVANCE
    return PatternScoreComponents.clamped(effectStrength, evidenceReliability, temporalConsistency, personalRelevance, novelty)
}

/** Builds the insight copy from the candidate's typed metrics. */
internal fun generateInsight(pattern: Pattern, candidate: RankablePatternCandidate): Insight =
    Insight(
        id = stableInsightId(pattern.id),
        patternId = pattern.id,
        title = insightTitle(candidate),
        subject = candidate.displayLabel.takeIf { candidate.kind == PatternKind.AttentionEffect },
        summary = insightSummary(candidate),
        stage = pattern.stage,
        section = pattern.section,
        supportingEntryIds = pattern.supportingEntryIds
    )

/**
 * The AttentionEffect title omits the label; generateInsight carries it in the subject field
 * instead.
 */
private fun insightTitle(candidate: RankablePatternCandidate): String = when (candidate.kind) {
    PatternKind.Frequency -> "Frequency: ${candidate.displayLabel}"
    PatternKind.Recurrence -> "Recurring ${candidate.displayLabel}"
    PatternKind.Relationship -> "Relationship: ${candidate.displayLabel}"
    PatternKind.Temporal -> "Time pattern: ${candidate.displayLabel}"
    PatternKind.AttentionEffect -> "Attention Effect"
    PatternKind.Significance -> "Significance: ${candidate.displayLabel}"
    PatternKind.Theme -> "Theme: ${candidate.displayLabel}"
    PatternKind.Number -> "Number pattern: ${candidate.displayLabel}"
    PatternKind.Trend -> "Trend: ${candidate.displayLabel}"
    PatternKind.Anomaly -> "Activity anomaly: ${candidate.displayLabel}"
    PatternKind.Burst -> "Activity burst: ${candidate.displayLabel}"
    PatternKind.Sequence -> "Sequence: ${candidate.displayLabel}"
}

/**
 * Only Relationship summaries include the adjustment sentence; Relationship, Temporal, Burst and
 * Sequence append an expected-versus-observed comparison.
 */
private fun insightSummary(candidate: RankablePatternCandidate): String {
    val metrics = candidate.metrics
    val evidence = metrics.evidencePhrase()
    val comparison = metrics.expectedAndLiftSentence()
    // The span and average phrases become empty strings when their metric is missing.
    val span = metrics.recurrenceSpanDays?.let { ", spanning $it days" }.orEmpty()
    val average = metrics.averageSignificance?.let { " with average significance ${formatMetric(it)}" }.orEmpty()
    val adjustment = candidate.adjustmentSentence()
    return when (candidate.kind) {
        PatternKind.Frequency -> "${candidate.displayLabel} appears in $evidence."
        PatternKind.Recurrence, PatternKind.Theme, PatternKind.Number ->
            "${candidate.displayLabel} appears in $evidence$span."
        PatternKind.Relationship ->
            "${candidate.displayLabel} occurs together in $evidence.$comparison$adjustment"
        PatternKind.Temporal ->
            "${candidate.displayLabel} appears as a time pattern in $evidence.$comparison"
        PatternKind.Anomaly -> "${candidate.displayLabel} appears as unusual activity in $evidence."
        PatternKind.Burst -> "${candidate.displayLabel} appears in an activity burst across $evidence.$comparison"
        PatternKind.Sequence -> {
            // Sequence summaries count eligible transitions rather than entries, so they use their
            // own evidence phrase and comparison wording.
            val sequenceEvidence = candidate.sequenceEvidencePhrase()
            val sequenceComparison = metrics.expectedAndLiftSentence("transition count", "transitions")
            "${candidate.displayLabel} occurs together as a sequence in $sequenceEvidence$span.$sequenceComparison"
        }
        PatternKind.Significance -> "${candidate.displayLabel} is associated with $evidence$average."
        PatternKind.Trend -> "${candidate.displayLabel} appears as a trend in $evidence."
        PatternKind.AttentionEffect -> attentionEffectSummary(candidate)
    }
}

private fun attentionEffectSummary(candidate: RankablePatternCandidate): String {
    // Throws IllegalStateException when an AttentionEffect candidate has no attention metrics.
    val effect = checkNotNull(candidate.metrics.attentionEffect) {
        "Attention Effect candidates require Attention Effect metrics"
    }
    val label = candidate.displayLabel
    return when (effect.classification) {
        AttentionEffectClassification.ModestIncrease,
        AttentionEffectClassification.SubstantialIncrease -> {
            // Turns the after-share fraction into a whole percent; 0.625 becomes 63.
            val percentage = (effect.afterShare * 100).roundToInt()
            "In equal observation windows around active recurrence, $percentage% of the compared \"$label\" recordings happened afterward."
        }
        AttentionEffectClassification.NoDetectableChange ->
            "No detectable change appeared in the recording rate for \"$label\"."
        AttentionEffectClassification.Decreased ->
            "The recording rate for \"$label\" was lower after active recurrence."
    }
}

private fun RankablePatternCandidate.adjustmentSentence(): String {
    // The confounder key is turned into a display label; unrecognised keys read as "another
    // context".
    val confounder = metrics.dominantConfounder?.let { " for ${confounderDisplayLabel(it)}" }.orEmpty()
    return when (adjustmentConclusion) {
        null -> ""
        AdjustmentConclusion.RemainsPresent ->
            " The association remains present after adjustment$confounder."
        AdjustmentConclusion.Weakens ->
            " The association appears weaker after adjustment$confounder."
        AdjustmentConclusion.WeakensSubstantially ->
            " The association appears substantially weaker after adjustment$confounder."
    }
}

private fun confounderDisplayLabel(key: String): String = when (key) {
    "location", "dominant_location" -> "location"
    "person", "dominant_person" -> "person"
    "tag", "dominant_tag" -> "tag"
    "time_of_day" -> "time of day"
    "weekday_weekend" -> "weekday versus weekend"
    "burst_period" -> "burst period"
    "significance" -> "significance"
    else -> "another context"
}

private fun PatternMetrics.evidencePhrase(): String {
    // Throws IllegalArgumentException when the percentage is missing; the value is a fraction
    // formatted as a percentage.
    val supportingCount = requireNotNull(percentage) {
        "Rankable pattern metrics must have a percentage"
    }
    return "$observedCount of $sampleSize entries (${formatPercentage(supportingCount)})"
}

private fun PatternMetrics.expectedAndLiftSentence(observedCountLabel: String = "count", expectedUnit: String = "entries"): String {
    val rawOrGenericLift = rawLift ?: lift
    // The comparison sentence appears only when both an expected count and a raw or generic lift
    // exist.
    val comparison = expectedCount?.let { expected ->
        rawOrGenericLift?.let { lift ->
            val observed = metricDisplay(observedCount.toDouble()).toDouble()
            val expectedDisplay = metricDisplay(expected).toDouble()
            val direction = when {
                observed > expectedDisplay -> "above"
                observed < expectedDisplay -> "below"
                else -> "in line with"
            }
            " The observed $observedCountLabel appears $direction an expected ${formatMetric(expected)} " +
                "$expectedUnit (lift ${formatMetric(lift)})."
        }
    }.orEmpty()
    // The adjusted lift is appended even when the comparison sentence is empty.
    val adjusted = adjustedLift?.let { " Adjusted lift ${formatMetric(it)}." }.orEmpty()
    return comparison + adjusted
}

private fun RankablePatternCandidate.sequenceEvidencePhrase(): String {
    val entries = requireNotNull(metrics.supportingEntryCount) {
        "Rankable sequence metrics must include supporting entry count"
    }
    val percentage = requireNotNull(metrics.percentage) {
        "Rankable sequence metrics must have a percentage"
    }
    return "${metrics.observedCount} of ${metrics.sampleSize} eligible transitions " +
        "(${formatPercentage(percentage)}), across $entries entries"
}

private fun formatPercentage(fraction: Double): String {
    // Example: 0.25 gives "25%" and 0.3333 gives "33.3%".
    val percent = fraction * 100.0
    val rounded = kotlin.math.round(percent)
    // The tolerance absorbs floating-point noise, so a value like 7.000000000000001 still prints
    // as "7%".
    return if (abs(percent - rounded) <= FORMAT_TOLERANCE) {
        String.format(Locale.ROOT, "%.0f%%", rounded)
    } else {
        String.format(Locale.ROOT, "%.1f%%", percent)
    }
}

private fun metricDisplay(value: Double): String =
    String.format(Locale.ROOT, "%.2f", value)

/**
 * Drops trailing zeros and then a bare point: 1.50 becomes "1.5" and 2.00 becomes "2". Trimming
 * stops at the point, so 10.00 stays "10".
 */
private fun formatMetric(value: Double): String =
    metricDisplay(value).trimEnd('0').trimEnd('.')

fun evidenceJaccard(first: Set<String>, second: Set<String>): Double {
    // Iterates the smaller set and looks up in the larger one, which keeps the cost tied to the
    // smaller size.
    val intersection = if (first.size <= second.size) {
        first.count(second::contains)
    } else {
        second.count(first::contains)
    }
    val union = first.size + second.size - intersection
    // Two empty sets give 0 rather than NaN. Example: {a,b,c} and {b,c,d} share 2 of 4 ids, giving
    // 0.5.
    return if (union == 0) 0.0 else intersection.toDouble() / union.toDouble()
}

/**
 * The second value is true when the two candidates show no meaningful context change, meaning they
 * describe the same context.
 */
internal fun overlapAssessment(
    candidate: RankablePatternCandidate,
    candidateEvidenceIds: Set<String>,
    higher: RankablePatternCandidate,
    higherEvidenceIds: Set<String>,
    policy: PatternsAnalysisPolicy
): OverlapAssessment =
    OverlapAssessment(
        evidenceJaccard(candidateEvidenceIds, higherEvidenceIds),
        !hasMeaningfulContextChange(candidate, higher, policy.contextLiftDifferenceThreshold)
    )

private fun hasMeaningfulContextChange(
    first: RankablePatternCandidate,
    second: RankablePatternCandidate,
    threshold: Double
): Boolean {
    // If neither candidate carries context information, they are never treated as differing in
    // context.
    if (!first.isContextual && !second.isContextual) return false
    val firstLift = first.effectiveContextLift
    val secondLift = second.effectiveContextLift
    if (firstLift != null && secondLift != null &&
        relativeLiftDifference(firstLift, secondLift) >= threshold
    ) {
        return true
    }
    // Otherwise, two present but differing adjustment conclusions count as a context change.
    return first.adjustmentConclusion != null &&
        second.adjustmentConclusion != null &&
        first.adjustmentConclusion != second.adjustmentConclusion
}

private val RankablePatternCandidate.isContextual: Boolean
    get() = contextLabel != null || contextLift != null || adjustmentConclusion != null

private val RankablePatternCandidate.effectiveContextLift: Double?
    get() = contextLift ?: metrics.adjustedLift ?: metrics.lift ?: metrics.rawLift

/**
 * Example: lifts 1.2 and 1.5 differ by 0.3 / 1.2 = 0.25. When the smaller magnitude is zero and
 * the values differ, the result is 1.
 */
private fun relativeLiftDifference(first: Double, second: Double): Double {
    val absoluteDifference = abs(first - second)
    if (absoluteDifference == 0.0) return 0.0
    val smallerMagnitude = minOf(abs(first), abs(second))
    return if (smallerMagnitude == 0.0) 1.0 else absoluteDifference / smallerMagnitude
}

/**
 * Non-chance-testable candidates always pass; chance-testable ones without an adjusted probability
 * always fail.
 */
private fun RankablePatternCandidate.probabilityPasses(threshold: Double): Boolean {
    if (!chanceTestable) return true
    val adjusted = metrics.fdrAdjustedProbability ?: return false
    return adjusted <= threshold
}

/**
 * Starts from the candidate's own ceiling and can only lower it.
 */
private fun RankablePatternCandidate.absoluteStageCeiling(): EvidenceStage {
    var ceiling = stageCeiling
    // Three or fewer occurrences cap the stage at Emerging, whatever the score.
    if (metrics.observedCount <= MAX_EMERGING_SUPPORT_COUNT) ceiling = ceiling.minOf(EvidenceStage.Emerging)
    if (kind == PatternKind.Frequency) ceiling = ceiling.minOf(EvidenceStage.Emerging)
    // AttentionEffect candidates never rise above Observed.
    if (kind == PatternKind.AttentionEffect) ceiling = ceiling.minOf(EvidenceStage.Observed)
    if (kind in LITERAL_RECURRENCE_KINDS && !chanceTestable) {
        ceiling = ceiling.minOf(EvidenceStage.Supported)
    }
    return ceiling
}

/**
 * Relies on enum declaration order, with lower ordinals being weaker stages, matching the >=
 * comparisons in evidenceStage.
 */
private fun EvidenceStage.minOf(other: EvidenceStage): EvidenceStage =
    if (ordinal <= other.ordinal) this else other

/**
 * The encoding is the version, the field count including the namespace, then each field
 * length-prefixed. Because of the length prefixes, ["ab","c"] and ["a","bc"] hash differently.
 */
private fun versionedSha256(namespace: String, components: List<String>): String {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use { output ->
        output.writeInt(ID_ENCODING_VERSION)
        output.writeInt(components.size + 1)
        output.writeLengthPrefixed(namespace)
        components.forEach { output.writeLengthPrefixed(it) }
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())
    // Produces 64 lowercase hex characters, two per digest byte.
    return digest.joinToString(separator = "") {
        "%02x".format(Locale.ROOT, it.toInt() and 0xff)
    }
}

/**
 * The prefix is the UTF-8 byte count, not the character count, which matters for non-ASCII text.
 */
private fun DataOutputStream.writeLengthPrefixed(value: String) {
    val utf8 = value.toByteArray(Charsets.UTF_8)
    writeInt(utf8.size)
    write(utf8)
}

/**
 * Lowercasing with Locale.ROOT keeps this check the same on every device locale.
 */
internal fun requireNormalizedIdentity(label: String, value: String) {
    require(value.isNotBlank()) { "$label must not be blank" }
    require(value == value.trim()) { "$label must not have surrounding whitespace" }
    require(value == value.lowercase(Locale.ROOT)) { "$label must be normalized to lowercase" }
}

/** Clamps finite values into 0..1; non-finite values become 0. */
internal fun Double.toUnitComponent(): Double =
    if (isFinite()) coerceIn(0.0, 1.0) else 0.0

/**
 * Changing either namespace or the encoding version changes every stored ID.
 */
private const val PATTERN_ID_NAMESPACE = "com.meldelia.pattern"
private const val INSIGHT_ID_NAMESPACE = "com.meldelia.insight"
private const val ID_ENCODING_VERSION = 1
private const val NEUTRAL_PERSONAL_RELEVANCE = 0.5

private const val FORMAT_TOLERANCE = 1e-9

/**
 * Robustness at or above this value means the association remains present after adjustment.
 */
private const val REMAINS_PRESENT_MINIMUM_ROBUSTNESS = 0.8

/**
 * Robustness below this value counts as substantial weakening.
 */
private const val SUBSTANTIAL_WEAKENING_ROBUSTNESS_THRESHOLD = 0.5

/**
 * These kinds are capped at Supported unless they are chance-testable.
 */
private val LITERAL_RECURRENCE_KINDS = setOf(
    PatternKind.Recurrence,
    PatternKind.Theme,
    PatternKind.Number
)

/**
 * Only these prospective statuses allow the HighlyConsistent stage.
 */
private val HIGHLY_CONSISTENT_PROSPECTIVE_STATUSES = setOf(
    ProspectiveStatus.Continuing,
    ProspectiveStatus.Strengthening
)

/**
 * Higher scores come first, and ties are broken by canonical key and then by kind order, so equal
 * scores still sort the same way every run.
 */
internal val BASE_RANK_COMPARATOR = compareByDescending<BaseRankedCandidate> { it.score }
    .thenBy { it.candidate.canonicalKey }
    .thenBy { it.candidate.kind.ordinal }

internal val FINAL_RANK_COMPARATOR = compareByDescending<FinalRankedCandidate> { it.score }
    .thenBy { it.candidate.canonicalKey }
    .thenBy { it.candidate.kind.ordinal }
    /**
     * Candidates with at most this many occurrences cannot exceed Emerging.
     */
    private const val MAX_EMERGING_SUPPORT_COUNT = 3

/**
 * Lower end of the significance scale; together with the span it maps 1..5 onto 0..1.
 */
private const val MINIMUM_SIGNIFICANCE = 1.0

private const val SIGNIFICANCE_SPAN = 4.0

private const val NEUTRAL_LIFT = 1.0

private const val CANCELLATION_CHECK_INTERVAL = 64L
