/*
 * Builds the cloud analysis providers on Firebase AI with the Google AI backend, or a set of
 * unavailable implementations when Firebase cannot be set up. create gets or initializes the
 * default Firebase app and installs App Check. It then builds five generative models, each from a
 * GenerativeModelConfig whose JSON response schema fits one task, and wraps them in legacy or
 * structured clients. createConfigured wires those clients into the providers, together with the
 * service-state flows they publish to. The generativeModel extension gives every model the same
 * generation settings, so the configs differ only in model name, token budget, system instruction
 * and schema.
 */
package com.meldelia.app.data.firebase

import android.content.Context
import com.meldelia.app.installFirebaseAppCheck
import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceExplanation
import com.meldelia.app.core.analysis.commonoccurrence.SemanticServiceState as CommonOccurrenceSemanticServiceState
import com.meldelia.app.core.analysis.deepscan.DeepScanAlternativeExplanationKind
import com.meldelia.app.core.analysis.deepscan.DeepScanConfidence
import com.meldelia.app.core.analysis.deepscan.DeepScanFindingKind
import com.meldelia.app.core.analysis.deepscan.DeepScanRelevance
import com.meldelia.app.core.analysis.semantic.AnalysisConfidence
import com.meldelia.app.core.analysis.semantic.ExplanationCategory
import com.meldelia.app.core.analysis.semantic.ExposureSource
import com.meldelia.app.core.analysis.semantic.LanguageCommonnessClass
import com.meldelia.app.core.analysis.semantic.OrdinalLevel
import com.meldelia.app.core.analysis.semantic.ReasonCode
import com.meldelia.app.core.analysis.semantic.RelatedEntryRelationship
import com.meldelia.app.core.analysis.semantic.Relevance
import com.meldelia.app.core.analysis.semantic.RetrospectiveMatch
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.analysis.semantic.SemanticSimilarity
import com.meldelia.app.core.analysis.semantic.Specificity
import com.meldelia.app.core.analysis.semantic.ThemeBreadth
import com.meldelia.app.data.deepscan.DeepScanPromptBuilder
import com.meldelia.app.data.deepscan.GeminiDeepScanProvider
import com.meldelia.app.data.deepscan.UnavailableDeepScanProviderFactory
import com.meldelia.app.data.model.GeminiClient
import com.meldelia.app.data.model.GeminiSemanticClassifier
import com.meldelia.app.data.model.SemanticResponseParser
import com.meldelia.app.data.model.UnavailableGeminiSemanticClassifier
import com.meldelia.app.data.semantic.GeminiSemanticAnalysisProvider
import com.meldelia.app.data.semantic.GeminiStructuredClient
import com.meldelia.app.data.semantic.SemanticPromptBuilder
import com.meldelia.app.data.semantic.UnavailableSemanticProviderFactory
import com.meldelia.app.data.spotlight.DataSpotlightPromptBuilder
import com.meldelia.app.data.spotlight.GeminiDataSpotlightProvider
import com.meldelia.app.data.spotlight.UnavailableDataSpotlightProviderFactory
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.Schema
import kotlinx.coroutines.flow.MutableStateFlow
import com.google.firebase.ai.FirebaseAI
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig

internal object FirebaseCloudAnalysisProviderFactory {
    /**
     * Any Exception thrown while setting up Firebase, App Check or the models is caught and turned
     * into the unavailable set. Callers therefore always get a complete CloudAnalysisProviders and
     * never an Exception from here.
     */
    fun create(context: Context): CloudAnalysisProviders {
        return try {
            // getInstance throws IllegalStateException when the default app has not been
            // initialized yet, and only then is initializeApp called, with the application
            // context. initializeApp can return null when no Firebase options are found, and the
            // elvis after this block then returns the unavailable set.
            val app = context.applicationContext.let { applicationContext ->
                try {
                    FirebaseApp.getInstance()
                } catch (e: IllegalStateException) {
                    FirebaseApp.initializeApp(applicationContext)
                }
            } ?: return unavailableProviders()
            // App Check is installed before the FirebaseAI instance is created, and that instance
            // is set to use limited-use App Check tokens.
            installFirebaseAppCheck()
            val ai = Firebase.ai(app, GenerativeBackend.googleAI(), useLimitedUseAppCheckTokens = true)
            // Each of the five clients gets its own model because each config pairs a different
            // system instruction with a different response schema, so none of createConfigured's
            // defaults are used on this path.
            createConfigured(
                legacyClient = FirebaseLegacyGeminiClient(
                    ai.generativeModel(legacyModelConfig()),
                ),
                structuredClient = FirebaseStructuredGeminiClient(
                    ai.generativeModel(structuredSemanticModelConfig()),
                ),
                spotlightClient = FirebaseStructuredGeminiClient(
                    ai.generativeModel(dataSpotlightModelConfig()),
                ),
                deepScanClassificationClient = FirebaseStructuredGeminiClient(
                    ai.generativeModel(deepScanClassificationModelConfig()),
                ),
                deepScanExplanationClient = FirebaseStructuredGeminiClient(
                    ai.generativeModel(deepScanExplanationModelConfig()),
                ),
            )
        } catch (e: Exception) {
            unavailableProviders()
        }
    }

    /**
     * Takes ready-made clients, so it needs no Context or Firebase. When only legacyClient and
     * structuredClient are given, the spotlight stage and both deep-scan stages reuse
     * structuredClient.
     */
    internal fun createConfigured(
        legacyClient: GeminiClient,
        structuredClient: GeminiStructuredClient,
        spotlightClient: GeminiStructuredClient = structuredClient,
        deepScanClassificationClient: GeminiStructuredClient = structuredClient,
        deepScanExplanationClient: GeminiStructuredClient = structuredClient,
    ): CloudAnalysisProviders {
        // This state flow is shared by semanticAnalysisProvider and deepScanProvider, so any state
        // either one publishes is seen by both. The Ready label pairs the model name used in the
        // configs below with a schema tag, so it should change together with either of them.
        val structuredState = MutableStateFlow<SemanticServiceState>(
            SemanticServiceState.Ready(
                "gemini-3.5-flash-lite:meldelia-structured-semantic-v1",
            ),
        )
        // The spotlight provider has its own flow and its own Ready label, so any state it
        // publishes is not seen by the semantic or deep-scan providers.
        val spotlightState = MutableStateFlow<SemanticServiceState>(
            SemanticServiceState.Ready(
                "gemini-3.5-flash-lite:meldelia-data-spotlight-v2",
            ),
        )
        // The common-occurrence classifier uses a separate state type, whose Ready carries no
        // label.
        val commonOccurrenceState = MutableStateFlow<CommonOccurrenceSemanticServiceState>(
            CommonOccurrenceSemanticServiceState.Ready,
        )
        // The deep-scan provider takes two clients: the classification client, whose schema
        // returns per-candidate labels, and the explanation client, whose schema returns
        // per-candidate text.
        return CloudAnalysisProviders(
            semanticClassifier = GeminiSemanticClassifier(
                client = legacyClient,
                parser = SemanticResponseParser(
                    explanationSafety = CommonOccurrenceExplanation(240),
                ),
                serviceState = commonOccurrenceState,
            ),
            semanticAnalysisProvider = GeminiSemanticAnalysisProvider(
                client = structuredClient,
                serviceState = structuredState,
            ),
            dataSpotlightProvider = GeminiDataSpotlightProvider(
                client = spotlightClient,
                serviceState = spotlightState,
            ),
            deepScanProvider = GeminiDeepScanProvider(
                client = deepScanClassificationClient,
                serviceState = structuredState,
                explanationClient = deepScanExplanationClient,
            ),
        )
    }

    /**
     * Every slot gets an unavailable implementation, so this result has the same shape as a
     * configured one and callers need no null checks.
     */
    private fun unavailableProviders(): CloudAnalysisProviders = CloudAnalysisProviders(
        semanticClassifier = UnavailableGeminiSemanticClassifier,
        semanticAnalysisProvider = UnavailableSemanticProviderFactory.create(),
        dataSpotlightProvider = UnavailableDataSpotlightProviderFactory.create(),
        deepScanProvider = UnavailableDeepScanProviderFactory.create(),
    )

    /**
     * Serves the legacy classifier: two scores bounded to 0..1, one boolean, and an explanation
     * limited to the classifier's fixed option list, all within 512 output tokens.
     */
    private fun legacyModelConfig(): GenerativeModelConfig = GenerativeModelConfig(
        modelName = "gemini-3.5-flash-lite",
        maxOutputTokens = 512,
        systemInstruction = GeminiSemanticClassifier.SYSTEM_INSTRUCTION,
        schema = Schema.obj(
            properties = mapOf(
                "semanticRelatedness" to Schema.numDouble(minimum = 0.0, maximum = 1.0),
                "contextFit" to Schema.numDouble(minimum = 0.0, maximum = 1.0),
                "ordinaryAssociation" to Schema.boolean(),
                "explanation" to Schema.enumeration(GeminiSemanticClassifier.EXPLANATION_OPTIONS),
            ),
        ),
    )

    /**
     * Enum fields use Kotlin constant names through enumSchema, so renaming a constant in any of
     * these enums changes the values the model may return. canonicalThemes and
     * candidateExplanations need at least one item, while the other arrays may be empty. Every
     * array has an upper bound, which keeps the reply within the 2,048-token budget.
     */
    private fun structuredSemanticModelConfig(): GenerativeModelConfig = GenerativeModelConfig(
        modelName = "gemini-3.5-flash-lite",
        maxOutputTokens = 2_048,
        systemInstruction = SemanticPromptBuilder.SYSTEM_INSTRUCTION,
        schema = Schema.obj(
            properties = mapOf(
                "semanticSimilarity" to enumSchema<SemanticSimilarity>(),
                "matchSpecificity" to enumSchema<Specificity>(),
                "triggerSpecificity" to enumSchema<Specificity>(),
                "languageCommonnessClass" to enumSchema<LanguageCommonnessClass>(),
                "baseRateClass" to enumSchema<LanguageCommonnessClass>(),
                "themeBreadth" to enumSchema<ThemeBreadth>(),
                "interpretationFlexibility" to enumSchema<OrdinalLevel>(),
                "contextPredictability" to enumSchema<OrdinalLevel>(),
                "exposureSources" to Schema.array(
                    items = enumSchema<ExposureSource>(),
                    maxItems = 8,
                ),
                "primingPotential" to enumSchema<OrdinalLevel>(),
                "retrospectiveMatch" to enumSchema<RetrospectiveMatch>(),
                "retrospectiveMatchConfidence" to enumSchema<AnalysisConfidence>(),
                "retrospectiveMatchReason" to Schema.str(),
                "canonicalThemes" to Schema.array(
                    items = Schema.str(),
                    minItems = 1,
                    maxItems = 5,
                ),
                "relatedConcepts" to Schema.array(
                    items = Schema.str(),
                    maxItems = 8,
                ),
                "candidateExplanations" to Schema.array(
                    items = Schema.obj(
                        properties = mapOf(
                            "category" to enumSchema<ExplanationCategory>(),
                            "relevance" to enumSchema<Relevance>(),
                            "confidence" to enumSchema<AnalysisConfidence>(),
                            "reasonCodes" to Schema.array(
                                items = enumSchema<ReasonCode>(),
                                maxItems = 6,
                            ),
                            "evidenceSummary" to Schema.str(),
                        ),
                    ),
                    minItems = 1,
                    maxItems = 5,
                ),
                "reasonCodes" to Schema.array(
                    items = enumSchema<ReasonCode>(),
                    maxItems = 10,
                ),
                "evidenceSummary" to Schema.str(),
                "analysisConfidence" to enumSchema<AnalysisConfidence>(),
                "conciseExplanation" to Schema.str(),
                "relatedEntries" to Schema.array(
                    items = Schema.obj(
                        properties = mapOf(
                            "entryId" to Schema.str(),
                            "relationship" to enumSchema<RelatedEntryRelationship>(),
                            "confidence" to enumSchema<AnalysisConfidence>(),
                            "reasonCodes" to Schema.array(
                                items = enumSchema<ReasonCode>(),
                                maxItems = 6,
                            ),
                        ),
                    ),
                    maxItems = 12,
                ),
            ),
        ),
    )

    /**
     * The smallest budget, 256 tokens, fits one kind and one short focus string. The kind values
     * are literals here rather than taken from an enum, so a new kind must be added to this list
     * by hand.
     */
    private fun dataSpotlightModelConfig(): GenerativeModelConfig = GenerativeModelConfig(
        modelName = "gemini-3.5-flash-lite",
        maxOutputTokens = 256,
        systemInstruction = DataSpotlightPromptBuilder.SYSTEM_INSTRUCTION,
        schema = Schema.obj(
            properties = mapOf(
                "kind" to Schema.enumeration(
                    values = listOf(
                        "exact_shared_word",
                        "specific_wording",
                        "recorded_timing",
                        "unusual_overlap",
                    ),
                ),
                "focus" to Schema.str(),
            ),
        ),
    )

    /**
     * Unlike enumSchema, these enums are described by their storageKey values, so the model
     * answers in storage keys. Renaming a constant leaves the schema unchanged, but changing a
     * storageKey changes it. At most 12 classifications come back per response.
     */
    private fun deepScanClassificationModelConfig(): GenerativeModelConfig = GenerativeModelConfig(
        modelName = "gemini-3.5-flash-lite",
        maxOutputTokens = 2_048,
        systemInstruction = DeepScanPromptBuilder.CLASSIFICATION_SYSTEM_INSTRUCTION,
        schema = Schema.obj(
            properties = mapOf(
                "classifications" to Schema.array(
                    items = Schema.obj(
                        properties = mapOf(
                            "candidateId" to Schema.str(),
                            "relevance" to storageKeySchema(
                                DeepScanRelevance.entries.map { it.storageKey },
                            ),
                            "confidence" to storageKeySchema(
                                DeepScanConfidence.entries.map { it.storageKey },
                            ),
                            "relationshipKind" to storageKeySchema(
                                DeepScanFindingKind.entries.map { it.storageKey },
                            ),
                            "alternativeExplanationKinds" to Schema.array(
                                items = storageKeySchema(
                                    DeepScanAlternativeExplanationKind.entries
                                        .map { it.storageKey },
                                ),
                                maxItems = 12,
                            ),
                        ),
                    ),
                    maxItems = 12,
                ),
            ),
        ),
    )

    /**
     * The largest budget, 3,072 tokens, leaves room for free text for up to 12 candidates.
     * topCandidateId is the only nullable field in these configs, so the model may name no top
     * candidate at all.
     */
    private fun deepScanExplanationModelConfig(): GenerativeModelConfig =
        GenerativeModelConfig(
            modelName = "gemini-3.5-flash-lite",
            maxOutputTokens = 3_072,
            systemInstruction = DeepScanPromptBuilder.EXPLANATION_SYSTEM_INSTRUCTION,
            schema = Schema.obj(
                properties = mapOf(
                    "topCandidateId" to Schema.str(nullable = true),
                    "explanations" to Schema.array(
                        items = Schema.obj(
                            properties = mapOf(
                                "candidateId" to Schema.str(),
                                "title" to Schema.str(),
                                "explanation" to Schema.str(),
                                "alternativeExplanation" to Schema.str(),
                                "limitations" to Schema.array(
                                    items = Schema.str(),
                                    maxItems = 12,
                                ),
                            ),
                        ),
                        maxItems = 12,
                    ),
                    "overallLimitations" to Schema.array(
                        items = Schema.str(),
                        maxItems = 12,
                    ),
                ),
            ),
        )

    /**
     * inline and reified are both needed so enumValues<T>() sees the concrete enum at the call
     * site. For example, enumSchema<SemanticSimilarity>() yields an enumeration of every
     * SemanticSimilarity constant name, in declaration order.
     */
    private inline fun <reified T : Enum<T>> enumSchema(): Schema =
        Schema.enumeration(enumValues<T>().map(Enum<T>::name))

    /**
     * Wraps an already mapped list of storage keys as an enumeration schema, keeping the order and
     * any duplicates as given.
     */
    private fun storageKeySchema(values: List<String>): Schema =
        Schema.enumeration(values)
}

/**
 * The named arguments below resolve to FirebaseAI's own generativeModel member, not back to this
 * extension, so the call does not recurse.
 */
internal fun FirebaseAI.generativeModel(config: GenerativeModelConfig): GenerativeModel =
    generativeModel(
        modelName = config.modelName,
        generationConfig = generationConfig {
            // One candidate per request, since both client types read only the response text.
            candidateCount = 1
            maxOutputTokens = config.maxOutputTokens
            // The JSON MIME type lets responseSchema constrain the reply to the config's schema.
            // Thinking is kept at the minimal level for every model.
            responseMimeType = "application/json"
            responseSchema = config.schema
            thinkingConfig = thinkingConfig {
                thinkingLevel = ThinkingLevel.MINIMAL
            }
        },
        systemInstruction = content { text(config.systemInstruction) },
    )
