package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.patterns.PatternDiscoveryCheckpoint
import com.meldelia.app.core.analysis.patterns.PatternKind
import com.meldelia.app.core.analysis.patterns.PatternsAnalysisException
import com.meldelia.app.core.analysis.patterns.parseCanonicalRelationshipIdentity
import com.meldelia.app.core.analysis.patterns.stablePatternId
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.entity.AnalysisDiscoveryCheckpointEntity
import com.meldelia.app.data.repository.StorageException

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.abs

private const val SOURCE_VERSION_DOMAIN = "meldelia-patterns-source-v2"
private const val CHECKPOINT_VERSION_DOMAIN = "meldelia-patterns-checkpoints-v1"
private const val SECONDS_PER_MINUTE = 60L
private const val CHECKPOINT_METRIC_TOLERANCE = 1e-12
private const val HEX_DIGITS = "0123456789abcdef"
/**
 * Newest event first. Ties fall back to createdAt and then id, both descending.
 */
internal val CANONICAL_ENTRY_ORDER: Comparator<SynchronicityEntry> =
    compareByDescending<SynchronicityEntry> { it.eventAt }
        .thenByDescending { it.createdAt }
        .thenByDescending { it.id }

internal fun sourceVersion(
    entries: List<SynchronicityEntry>,
    policyVersion: Int,
    candidateWeightSourceVersion: String,
): String =
    StableHash(SOURCE_VERSION_DOMAIN).run {
        putInt(policyVersion)
        putString(candidateWeightSourceVersion)
        putInt(entries.size)
        // Entries are not sorted here, so the caller's order is part of the hash input.
        entries.forEach { entry ->
            putString(entry.id)
            putInstant(entry.eventAt)
            putString(entry.eventZoneId)
            putInstant(entry.createdAt)
            putInstant(entry.modifiedAt)
            putString(entry.triggerEvent)
            putString(entry.matchingEvent)
            putString(entry.timeGap.category.storageKey)
            putDuration(entry.timeGap.customDuration)
            putString(entry.type.storageKey)
            putString(entry.matchingType.storageKey)
            putStrings(entry.tags)
            putInt(entry.significance)
            putNullableString(entry.notes)
            putNullableString(entry.location)
            putStrings(entry.people)
            putNullableString(entry.triggerCustomType)
            putNullableString(entry.matchingCustomType)
            putNullableString(entry.customSource)
        }
        finish()
    }

internal fun checkpointVersion(entities: List<AnalysisDiscoveryCheckpointEntity>): String =
    StableHash(CHECKPOINT_VERSION_DOMAIN).run {
        // Sorting first means the caller's list order does not affect the result.
        val ordered = entities.sortedWith(CHECKPOINT_ORDER)
        putInt(ordered.size)
        ordered.forEach { entity ->
            putString(entity.patternId)
            putString(entity.patternKey)
            putString(entity.patternTypeKey)
            putLong(entity.discoveredAtEpochMs)
            putInt(entity.trainingEntryCount)
            putString(entity.sourceVersion)
            putInt(entity.observedCount)
            putDouble(entity.expectedCount)
            putDouble(entity.lift)
            putDouble(entity.effectSize)
            putDouble(entity.adjustedProbability)
            putNullableDouble(entity.robustnessScore)
            putLong(entity.recurrenceSpanDays)
        }
        finish()
    }

// Invalid stored checkpoints are reported as corrupt data.
internal fun mapCheckpoints(entities: List<AnalysisDiscoveryCheckpointEntity>): List<PatternDiscoveryCheckpoint> = try {
    val mapped =
        entities.sortedWith(CHECKPOINT_ORDER)
            .map { checkpoint -> checkpoint.toDomain() }
    // Duplicate pattern IDs or canonical keys become IllegalArgumentException and are reported as
    // corrupt data.
    require(mapped.map { it.patternId }.distinct().size == mapped.size) { "Checkpoint pattern IDs must be unique" }
    require(mapped.map { it.canonicalKey }.distinct().size == mapped.size) { "Checkpoint canonical keys must be unique" }
    mapped
} catch (cause: CancellationException) {
    throw cause
} catch (_: IllegalArgumentException) {
    throw PatternsAnalysisException(StorageException.CorruptData())
}

private fun AnalysisDiscoveryCheckpointEntity.toDomain(): PatternDiscoveryCheckpoint {
    val kind = PatternKind.fromStorageKey(patternTypeKey)
    require(patternId == stablePatternId(kind, patternKey)) { "Checkpoint pattern ID must match its kind and canonical key" }
    // Called only for its check of the key. The parsed result is discarded.
    if (kind == PatternKind.Relationship) parseCanonicalRelationshipIdentity(patternKey)
    return PatternDiscoveryCheckpoint(
        patternId = patternId,
        canonicalKey = patternKey,
        kind = kind,
        discoveredAt = Instant.ofEpochMilli(discoveredAtEpochMs),
        trainingEntryCount = trainingEntryCount,
        sourceVersion = sourceVersion,
        historicalObservedCount = observedCount,
        historicalExpectedCount = expectedCount,
        historicalLift = lift,
        historicalEffectSize = effectSize,
        historicalFdrAdjustedProbability = adjustedProbability,
        historicalRobustness = robustnessScore,
        historicalRecurrenceSpanDays = recurrenceSpanDays,
    ).also {
        if (kind == PatternKind.Relationship) {
            // A NaN expected count or lift fails these checks, because NaN > 0.0 is false.
            require(it.historicalExpectedCount > 0.0) { "Relationship checkpoint expected count must be positive" }
            require(it.historicalLift > 0.0) { "Relationship checkpoint lift must be positive" }
            val recomputedLift = it.historicalObservedCount / it.historicalExpectedCount
            // The tolerance is relative, with an absolute floor of 1e-12 for small lifts. For
            // example, observed 6 and expected 2.0 recompute to 3.0, so the tolerance is about
            // 3e-12 and the stored lift must lie within it.
            val tolerance =
                maxOf(
                    1.0,
                    abs(recomputedLift),
                    abs(it.historicalLift),
                ) * CHECKPOINT_METRIC_TOLERANCE
            require(
                abs(recomputedLift).isFinite() &&
                    abs(recomputedLift - it.historicalLift) <=
                    tolerance,
            ) {
                "Relationship checkpoint lift must match historical counts"
            }
        }
    }
}

internal fun PatternDiscoveryCheckpoint.toEntity(): AnalysisDiscoveryCheckpointEntity = AnalysisDiscoveryCheckpointEntity(
    patternId = patternId,
    patternKey = canonicalKey,
    patternTypeKey = kind.storageKey,
    discoveredAtEpochMs = discoveredAt.toEpochMilli(),
    trainingEntryCount = trainingEntryCount,
    sourceVersion = sourceVersion,
    observedCount = historicalObservedCount,
    expectedCount = historicalExpectedCount,
    lift = historicalLift,
    effectSize = historicalEffectSize,
    adjustedProbability = historicalFdrAdjustedProbability,
    robustnessScore = historicalRobustness,
    recurrenceSpanDays = historicalRecurrenceSpanDays,
)

/**
 * The patternId tiebreak fixes the order when two checkpoints share a discovery time.
 */
private val CHECKPOINT_ORDER: Comparator<AnalysisDiscoveryCheckpointEntity> =
    compareBy<AnalysisDiscoveryCheckpointEntity> { it.discoveredAtEpochMs }.thenBy { it.patternId }

internal fun stableFailure(cause: Throwable): Throwable {
    // Only the outermost throwable is checked for CancellationException.
    if (cause is CancellationException) {
        return cause
    }
    // An explicit cancellation anywhere in the cause chain wins over a PatternsAnalysisException
    // in the same chain.
    val cancellation = cause.causeSequence().filterIsInstance<ExplicitAnalysisCancellation>().firstOrNull()
    if (cancellation != null) {
        return cancellation.cancellation
    }
    val exception = cause.causeSequence().filterIsInstance<PatternsAnalysisException>().firstOrNull()
    if (exception != null) {
        return exception
    }
    // Any other failure is wrapped, so callers see only PatternsAnalysisException or cancellation.
    return PatternsAnalysisException(cause)
}

// The throwable itself followed by its chain of causes.
private fun Throwable.causeSequence(): Sequence<Throwable> = generateSequence(this) { current -> current.cause }

internal val NULL_VALUE_MARKER: ByteArray = byteArrayOf(0)

internal val PRESENT_VALUE_MARKER: ByteArray = byteArrayOf(1)
