/*
 * Classifies a trigger and matching event by sending a JSON prompt to a GeminiClient and parsing
 * the reply into a SemanticOutcome. classify first checks serviceState, then builds the prompt,
 * calls the client, and passes the raw text plus the entry text to SemanticResponseParser. A null
 * reply, a null parse or any thrown exception becomes the same Failure message, while coroutine
 * cancellation is rethrown. The companion holds the model identifiers, generation limits, expected
 * response fields, explanation choices and instruction text.
 */
package com.meldelia.app.data.model

import com.meldelia.app.core.analysis.commonoccurrence.SemanticClassifier
import com.meldelia.app.core.analysis.commonoccurrence.SemanticOutcome
import com.meldelia.app.core.analysis.commonoccurrence.SemanticRequest
import com.meldelia.app.core.analysis.commonoccurrence.SemanticServiceState
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException

/**
 * With the default state, which stays Ready because only a read-only StateFlow is exposed, every
 * call goes on to the client.
 */
class GeminiSemanticClassifier(
    private val client: GeminiClient,
    private val parser: SemanticResponseParser,
    override val serviceState: StateFlow<SemanticServiceState> = MutableStateFlow(SemanticServiceState.Ready)
) : SemanticClassifier {
    override val modelVersion: String = MODEL_VERSION
    /**
     * serializeNulls keeps a null trigger or matching text in the prompt as a JSON null instead of
     * dropping the key.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    /**
     * Returns Unavailable, Success or Failure and never throws except on cancellation.
     */
    override suspend fun classify(request: SemanticRequest): SemanticOutcome {
        // Any non-Ready state skips the client call entirely.
        if (serviceState.value != SemanticServiceState.Ready) return SemanticOutcome.Unavailable
        return try {
            // The prompt carries only trigger and matching text; entryText goes to the parser, not
            // the model.
            val raw = client.generate(prompt(request))
            // Both a null reply and a null parse result fall through to the elvis branch, so a
            // caller cannot tell them apart.
            raw
                ?.let { parsed -> parser.parse(parsed, request.entryText)?.let { SemanticOutcome.Success(it, MODEL_VERSION) } }
                ?: SemanticOutcome.Failure(FAILURE_MESSAGE)
        } catch (failure: CancellationException) {
            // Without this rethrow the Exception catch below would swallow cancellation and report
            // it as a Failure.
            throw failure
        } catch (e: Exception) {
            SemanticOutcome.Failure(FAILURE_MESSAGE)
        }
    }

    /**
     * A linked map keeps key order fixed, giving for example {"trigger":"saw a
     * heron","matchingEvent":"heard about herons"}.
     */
    private fun prompt(request: SemanticRequest): String = gson.toJson(
        linkedMapOf(
            "trigger" to request.triggerText,
            "matchingEvent" to request.matchingText
        )
    )

    companion object {
        // Shared by every failure path, so the wording shown to users does not reveal the cause.
        private const val FAILURE_MESSAGE = "Cloud analysis is unavailable. Deterministic analysis remains active."

        // Base model identifier that MODEL_VERSION builds on.
        const val MODEL_NAME: String = "gemini-3.5-flash-lite"
        // Expands to "gemini-3.5-flash-lite:meldelia-semantic-v2", the tag attached to every
        // Success.
        const val MODEL_VERSION: String = "$MODEL_NAME:meldelia-semantic-v2"

        // A single candidate reply per request.
        const val CANDIDATE_COUNT: Int = 1

        // Upper bound on reply length in tokens.
        const val MAX_OUTPUT_TOKENS: Int = 512

        /** Fields expected in the model's JSON response. */
        val RESPONSE_FIELDS = setOf(
            "semanticRelatedness",
            "contextFit",
            "ordinaryAssociation",
            "explanation"
        )

        // Fixed explanation sentences; the instruction text asks the model to pick explanation
        // exactly from schema options.
        val EXPLANATION_OPTIONS = listOf(
            "The two events share a natural relationship.",
            "The two events share the same context.",
            "The matching event contains common language.",
            "Everyday events have frequent opportunities for an ordinary overlap.",
            "The available context does not support a specific ordinary relationship yet."
        )

        // Limits the model to ordinary explanations, a 240 character explanation and a JSON-only
        // reply.
        val SYSTEM_INSTRUCTION =
            "You analyze whether two ordinary events are naturally related through common language, shared context, physical relationships, frequent exposure, or everyday behavior. " +
            "Favor ordinary explanations when supported by the provided facts. " +
            "Do not speculate about hidden causes, telepathy, surveillance, thought transmission, technology-based influence, supernatural causes, conspiracies, diagnosis, or intentional external coordination. " +
            "Missing context is not evidence of anything extraordinary. " +
            "Keep explanation within 240 characters. " +
            "Select explanation exactly from the schema options. " +
            "Return only the requested JSON object."
    }
}
