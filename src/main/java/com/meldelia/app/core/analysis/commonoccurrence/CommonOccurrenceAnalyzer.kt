/*
 * Scores how ordinary an entry's coincidence is from four component scores: word commonness,
 * opportunity, semantic dependence and witness exposure. Injected functions compute each of the
 * four. analyze runs analyzeDeterministic first and then enhanceWithSemanticModel. When the
 * deterministic semantic result is weak, that step blends in an optional classifier's output. It
 * falls back to the deterministic result when the service is not ready, when inference times out
 * or fails, or when the model version does not match. buildResult weights the components into a
 * 0–100 score, a classification, a factor list and an explanation, and stamps the result with a
 * fingerprint and a timestamp from the clock.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The four analysis functions are supplied by the caller. Without semanticClassifier, results are
 * always purely deterministic. The clock supplies only analyzedAt.
 */
class CommonOccurrenceAnalyzer(
    private val config: CommonOccurrenceConfig,
    private val wordCommonnessAnalysis: (String) -> ComponentScore,
    private val opportunityAnalysis: (
        SourceContext?,
        com.meldelia.app.core.model.TimeGap,
        List<ActivityOpportunity>
    ) -> ComponentScore,
    private val semanticAnalysis: (
        String,
        String,
        SemanticContext
    ) -> SemanticDependenceResult,
    private val sourceExposureAnalysis: (
        String,
        SourceContext,
        List<ObservedSource>
    ) -> ComponentScore,
    private val explanation: CommonOccurrenceExplanation,
    private val semanticClassifier: SemanticClassifier? = null,
    private val clock: Clock = Clock.systemUTC()
) {

    /**
     * Keeps the raw semantic result next to the built result, so enhancement can reuse its rule,
     * confidence and activities without rerunning semanticAnalysis.
     */
    data class DeterministicCommonOccurrenceAnalysis(
        val result: CommonOccurrenceResult,
        val semantic: SemanticDependenceResult
    )

    /**
     * The default fingerprint is computed with no model version. When a classifier has a version,
     * a second fingerprint that includes it is used for the enhanced result.
     */
    suspend fun analyze(
        entry: SynchronicityEntry,
        history: List<SynchronicityEntry>,
        fingerprint: String = CommonOccurrenceText.entryFingerprint(
            entry = entry,
            history = history,
            config = config,
            modelVersion = null
        )
    ): CommonOccurrenceResult {
        val deterministic = analyzeDeterministic(entry, history, fingerprint)
        /**
         * If there is no classifier, or it reports no model version, the caller's fingerprint is
         * reused unchanged.
         */
        val expectedEnhancedFingerprint = semanticClassifier?.modelVersion?.let { modelVersion ->
            CommonOccurrenceText.entryFingerprint(entry, history, config, modelVersion)
        } ?: fingerprint
        return enhanceWithSemanticModel(
            entry = entry,
            deterministic = deterministic,
            enhancedFingerprint = expectedEnhancedFingerprint
        )
    }

    /**
     * sourceExposureOverride, when given, replaces the exposure computation entirely. The result
     * always has a null modelVersion, so usedSemanticModel is false.
     */
    fun analyzeDeterministic(
        entry: SynchronicityEntry,
        history: List<SynchronicityEntry>,
        fingerprint: String = CommonOccurrenceText.entryFingerprint(
            entry = entry,
            history = history,
            config = config,
            modelVersion = null
        ),
        sourceExposureOverride: ComponentScore? = null
    ): DeterministicCommonOccurrenceAnalysis {
        // Null unless the entry has a customSource, and that null decides whether exposure can be
        // computed.
        val witness = entry.witnessContext()
        val semantic = semanticAnalysis(
            entry.triggerEvent,
            entry.matchingEvent,
            SemanticContext(null, entry.location, entry.notes)
        )
        val word = wordCommonnessAnalysis(entry.matchingEvent)
        // Opportunity always receives a null source context, even when a witness exists. Only the
        // time gap and the semantic activities feed it.
        val opportunity = opportunityAnalysis(null, entry.timeGap, semantic.activityOpportunities.toList())
        // Entries in history without a custom source are still counted, as SourceContext(Other).
        // With no override and no witness, exposure is Unavailable.
        val exposure = sourceExposureOverride ?: witness?.let { sourceContext ->
            sourceExposureAnalysis(
                entry.id,
                sourceContext,
                history.map { item ->
                    ObservedSource(
                        entryId = item.id,
                        source = item.witnessContext() ?: SourceContext(SynchronicitySource.Other)
                    )
                }
            )
        } ?: ComponentScore.Unavailable
        val analysis = AnalysisComponents(
            word = word,
            opportunity = opportunity,
            semantic = semantic.component,
            exposure = exposure
        )
        return DeterministicCommonOccurrenceAnalysis(
            result = buildResult(entry, analysis, semantic, fingerprint, null, null),
            semantic = semantic
        )
    }

    /**
     * Requires a non-blank enhanced fingerprint and throws IllegalArgumentException otherwise. The
     * early returns differ in one respect: skip paths restamp the enhanced fingerprint, while
     * deterministicFallback paths keep the deterministic one.
     */
    suspend fun enhanceWithSemanticModel(
        entry: SynchronicityEntry,
        deterministic: DeterministicCommonOccurrenceAnalysis,
        enhancedFingerprint: String
    ): CommonOccurrenceResult {
        require(enhancedFingerprint.isNotBlank()) { "Enhanced fingerprint must not be blank" }
        // With no classifier the deterministic result comes back untouched, fingerprint included.
        val classifier = semanticClassifier ?: return deterministic.result
        val semantic = deterministic.semantic
        // The model is skipped when there is no score to improve, when a semantic rule already
        // matched, or when deterministic confidence already reaches the threshold.
        if (
            deterministic.result.score == null ||
            semantic.strongestRule != null ||
            semantic.component.confidence >= config.deterministicSemanticConfidenceThreshold
        ) {
            return deterministic.result.withFingerprint(enhancedFingerprint)
        }
        val request = SemanticRequest(
            entryId = entry.id,
            triggerText = entry.triggerEvent,
            matchingText = entry.matchingEvent
        )
        // Input longer than maximumInputLength also skips the model, but still gets the enhanced
        // fingerprint.
        if (request.inputLength > config.maximumInputLength) return deterministic.result.withFingerprint(enhancedFingerprint)
        if (classifier.serviceState.value != SemanticServiceState.Ready) {
            return deterministicFallback(deterministic)
        }
        // TimeoutCancellationException subclasses CancellationException, so it must be caught
        // first. Any other cancellation is rethrown so coroutine cancellation still propagates;
        // ordinary exceptions fall back.
        val outcome = try {
            withTimeout(config.inferenceTimeoutMillis) {
                classifier.classify(request)
            }
        } catch (timeout: TimeoutCancellationException) {
            // The when covers the single enum value, so adding a behavior forces this branch to be
            // updated.
            return when (config.inferenceTimeoutBehavior) {
                InferenceTimeoutBehavior.USE_DETERMINISTIC_RESULT ->
                    deterministicFallback(deterministic)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (exception: Exception) {
            return deterministicFallback(deterministic)
        }
        // Any outcome other than Success falls back to the deterministic result.
        val success = outcome as? SemanticOutcome.Success ?: return deterministicFallback(deterministic)
        // A response from a different model version is discarded, so modelVersion on a result
        // always equals the classifier's current version.
        if (success.modelVersion != classifier.modelVersion) return deterministicFallback(deterministic)
        // The signal is 0.7 × relatedness + 0.3 × contextFit; for example, 0.8 and 0.5 give 0.56 +
        // 0.15 = 0.71. When the pair is not an ordinary association, the signal is capped at 0.49.
        val semanticSignal = success.response.semanticRelatedness * SEMANTIC_RELATEDNESS_WEIGHT +
            success.response.contextFit * CONTEXT_FIT_WEIGHT
        val normalized = if (success.response.ordinaryAssociation) {
            semanticSignal
        } else {
            minOf(semanticSignal, NON_ORDINARY_CAP)
        }
        // Linear blend by semanticModelInfluence w, with a null deterministic value counted as 0.
        // With w = 0.5, deterministic 0.3 and normalized 0.49, the value is 0.15 + 0.245 = 0.395.
        // Confidence is raised to at least the deterministic threshold.
        val component = ComponentScore(
            value = (1.0 - config.semanticModelInfluence) * semantic.component.value.orZero() +
                config.semanticModelInfluence * normalized,
            confidence = maxOf(
                semantic.component.confidence,
                config.deterministicSemanticConfidenceThreshold
            )
        )
        val enhancedSemantic = semantic.copy(component = component)
        // Only the semantic component changes. Word, opportunity and exposure are copied from the
        // deterministic result.
        val analysis = AnalysisComponents(
            word = deterministic.result.wordCommonness,
            opportunity = deterministic.result.opportunity,
            semantic = enhancedSemantic.component,
            exposure = deterministic.result.sourceExposure
        )
        return buildResult(
            entry = entry,
            components = analysis,
            semantic = enhancedSemantic,
            fingerprint = enhancedFingerprint,
            modelVersion = success.modelVersion,
            explanationOverride = null
        )
    }

    /**
     * Returns the deterministic result as is, keeping its original fingerprint and null model
     * version.
     */
    private fun deterministicFallback(
        deterministic: DeterministicCommonOccurrenceAnalysis
    ): CommonOccurrenceResult = when (config.semanticModelFallbackBehavior) {
        SemanticModelFallbackBehavior.DETERMINISTIC_ONLY ->
            deterministic.result
    }

    /**
     * Shared by both paths. A non-null modelVersion marks the result as having used the semantic
     * model.
     */
    private fun buildResult(
        entry: SynchronicityEntry,
        components: AnalysisComponents,
        semantic: SemanticDependenceResult,
        fingerprint: String,
        modelVersion: String?,
        explanationOverride: String?
    ): CommonOccurrenceResult {
        // Null component values count as 0 in the weighted sum, while confidences are weighted
        // separately. With all weights 0.25 and values 0.8, 0.6, null and 0.4, overall = 0.45,
        // which gives score 45.
        val overall = config.wordCommonnessWeight * components.word.value.orZero() +
            config.opportunityWeight * components.opportunity.value.orZero() +
            config.semanticDependenceWeight * components.semantic.value.orZero() +
            config.sourceExposureWeight * components.exposure.value.orZero()
        val confidence = config.wordCommonnessWeight * components.word.confidence +
            config.opportunityWeight * components.opportunity.confidence +
            config.semanticDependenceWeight * components.semantic.confidence +
            config.sourceExposureWeight * components.exposure.confidence
        val available = listOf(
            components.word,
            components.opportunity,
            components.semantic,
            components.exposure
        ).count { it.isAvailable }
        // A score exists only with enough available components and enough overall confidence. It
        // is rounded and clamped to 0..100.
        val score = if (
            available >= config.minimumAvailableComponents &&
            confidence >= config.minimumOverallConfidence
        ) {
            (overall * 100.0).roundToInt().coerceIn(0, 100)
        } else {
            null
        }
        // A null score always maps to INSUFFICIENT_CONTEXT.
        val classification = score?.let(config::classify)
            ?: CommonOccurrenceClassification.INSUFFICIENT_CONTEXT
        // A component becomes a factor at 0.70 or above, and a null value never qualifies. Factors
        // are listed in the order word, opportunity, semantic, exposure.
        val factors = buildList {
            if (components.word.value.atLeast(FACTOR_THRESHOLD)) {
                add(CommonOccurrenceFactor.COMMON_WORD)
            }
            if (components.opportunity.value.atLeast(FACTOR_THRESHOLD)) {
                add(CommonOccurrenceFactor.FREQUENT_OPPORTUNITY)
            }
            if (components.semantic.value.atLeast(FACTOR_THRESHOLD)) {
                add(CommonOccurrenceFactor.STRONG_NATURAL_ASSOCIATION)
            }
            if (components.exposure.value.atLeast(FACTOR_THRESHOLD)) {
                add(CommonOccurrenceFactor.FAMILIAR_WITNESS)
            }
        }
        // A non-null explanationOverride replaces the generated text. analyzedAt is read from the
        // injected clock.
        return CommonOccurrenceResult(
            entryId = entry.id,
            score = score,
            wordCommonness = components.word,
            opportunity = components.opportunity,
            semanticDependence = components.semantic,
            sourceExposure = components.exposure,
            analysisConfidence = confidence,
            classification = classification,
            informationValue = config.informationValue(classification),
            explanation = explanationOverride ?: explanation.build(
                factors = factors,
                source = entry.witnessContext(),
                activityOpportunities = semantic.activityOpportunities.toList(),
                semanticRule = semantic.strongestRule
            ),
            factors = factors,
            analyzerVersion = config.analyzerVersion,
            datasetVersion = config.datasetVersion,
            modelVersion = modelVersion,
            usedSemanticModel = modelVersion != null,
            fingerprint = fingerprint,
            analyzedAt = Instant.now(clock)
        )
    }

    /**
     * Groups the four component scores so both paths build results the same way.
     */
    private data class AnalysisComponents(
        val word: ComponentScore,
        val opportunity: ComponentScore,
        val semantic: ComponentScore,
        val exposure: ComponentScore
    )

    /**
     * The relatedness and context-fit weights sum to 1.0, so the blended signal stays within the
     * range of its inputs. FACTOR_THRESHOLD applies to every component.
     */
    private companion object {
        const val FACTOR_THRESHOLD = 0.70
        const val SEMANTIC_RELATEDNESS_WEIGHT = 0.70
        const val CONTEXT_FIT_WEIGHT = 0.30
        const val NON_ORDINARY_CAP = 0.49

        fun Double?.orZero(): Double = this ?: 0.0
        fun Double?.atLeast(threshold: Double): Boolean = this != null && this >= threshold
    }
}

/**
 * Only a custom source yields a witness context, always tagged SynchronicitySource.Other. Entries
 * without one give null.
 */
internal fun SynchronicityEntry.witnessContext(): SourceContext? = customSource?.let {
    SourceContext(
        source = SynchronicitySource.Other,
        customSource = it
    )
}
