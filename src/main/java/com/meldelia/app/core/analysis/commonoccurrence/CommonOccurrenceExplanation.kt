/*
 * Builds a short, plain explanation from result factors, the source and activity opportunities. It
 * also checks explanations against a length limit, control characters, a list of prohibited
 * substrings and, optionally, a grounding vocabulary. Generated text passes through fit, which
 * keeps whole leading sentences within maximumLength.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import com.meldelia.app.core.model.SynchronicitySource

class CommonOccurrenceExplanation(
    private val maximumLength: Int = 240
) {
    /**
     * Special cases come first: continuous activity with radio or TV, then shared-environment
     * rules. Otherwise one fixed sentence is added per factor present, in a fixed order.
     */
    fun build(
        factors: List<CommonOccurrenceFactor>,
        source: SourceContext? = null,
        activityOpportunities: List<ActivityOpportunity> = emptyList(),
        semanticRule: SemanticRuleKind? = null
    ): String {
        val factorSet = factors.toSet()
        // Requires all three conditions at once. A null source fails the set check, so this branch
        // is skipped.
        if (CommonOccurrenceFactor.FREQUENT_OPPORTUNITY in factorSet &&
            ActivityOpportunity.CONTINUOUS in activityOpportunities &&
            source?.source in setOf(SynchronicitySource.Radio, SynchronicitySource.Tv)
        ) {
            val sourceLabel = if (source?.source == SynchronicitySource.Radio) "Radio" else "TV"
            return fit(
                "Breathing and similar everyday actions happen continuously, while " +
                    "$sourceLabel contains many spoken words. This creates many natural " +
                    "opportunities for an overlap."
            )
        }
        // This sentence is returned directly, without passing through fit.
        if (semanticRule == SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON) {
            return "These events share the same immediate environmental context, so they are naturally related."
        }
        val clauses = mutableListOf<String>()
        if (CommonOccurrenceFactor.COMMON_WORD in factorSet) {
            clauses += "The matching language is common in everyday English."
        }
        if (CommonOccurrenceFactor.FREQUENT_OPPORTUNITY in factorSet) {
            clauses += opportunityClause(source, activityOpportunities)
        }
        if (CommonOccurrenceFactor.STRONG_NATURAL_ASSOCIATION in factorSet) {
            clauses += "The two events have a strong natural association."
        }
        if (CommonOccurrenceFactor.FAMILIAR_WITNESS in factorSet) {
            clauses += "This witness appears frequently in the recorded history."
        }
        // With no factors, a generic sentence is used, so the result is never empty.
        if (clauses.isEmpty()) {
            clauses += "The available context does not support a more specific everyday explanation yet."
        }
        return fit(clauses.joinToString(" "))
    }

    /**
     * Rejects blank or over-long text and any ISO control character, such as newlines.
     */
    fun isSafe(explanation: String): Boolean {
        if (explanation.isBlank() || explanation.length > maximumLength) return false
        if (explanation.any(Char::isISOControl)) return false
        val text = explanation.lowercase()
        // Matching is by substring on lowercased text, so stems like "diagnos" or "conspir" also
        // reject their longer forms.
        return PROHIBITED_TERMS.none(text::contains)
    }

    /**
     * Every content token of the explanation must come from the entry's own tokens or
     * MECHANISM_VOCABULARY, and it must first pass isSafe.
     */
    fun isSafeAndGrounded(explanation: String, entryText: String): Boolean {
        if (!isSafe(explanation)) return false
        val allowedTerms = CommonOccurrenceText.contentTokens(entryText).toSet() + MECHANISM_VOCABULARY
        return CommonOccurrenceText.contentTokens(explanation).all { token ->
            token in allowedTerms
        }
    }

    /**
     * Continuous activity takes precedence over the media-source wording. The fallback sentence
     * covers a null source.
     */
    private fun opportunityClause(
        source: SourceContext?,
        activities: List<ActivityOpportunity>
    ): String = when {
        ActivityOpportunity.CONTINUOUS in activities ->
            "The everyday action happens continuously, creating frequent opportunities for an overlap."
        source?.source in HIGH_VOLUME_MEDIA_SOURCES ->
            "This source contains many words or topics, creating frequent opportunities for an ordinary match."
        else ->
            "Everyday exposure creates frequent opportunities for an ordinary overlap."
    }

    // Keeps whole leading sentences up to the length limit.
    private fun fit(text: String): String {
        if (text.length <= maximumLength) return text
        // The split happens after each period, so sentences keep their final punctuation.
        val sentences = text.split(Regex("(?<=\\.)\\s+"))
        val accepted = mutableListOf<String>()
        for (sentence in sentences) {
            val candidate = (accepted + sentence).joinToString(" ")
            // Stops at the first sentence that would overflow, even if a later, shorter one would
            // fit.
            if (candidate.length > maximumLength) break
            accepted += sentence
        }
        // If even the first sentence exceeds maximumLength, a fixed short sentence is returned
        // instead.
        return accepted.joinToString(" ").ifBlank {
            "Everyday context creates ordinary opportunities for an overlap."
        }
    }

    private companion object {
        /**
         * Sources whose volume of words or topics justifies the media opportunity clause.
         */
        val HIGH_VOLUME_MEDIA_SOURCES = setOf(
            SynchronicitySource.Tv,
            SynchronicitySource.Radio,
            SynchronicitySource.Internet,
            SynchronicitySource.Music
        )
        val PROHIBITED_TERMS = setOf(
            "schizophren",
            "psychosis",
            "surveillance",
            "telepathy",
            "thought insertion",
            "thought transmission",
            "thought control",
            "technology caused",
            "supernatural",
            "conspir",
            "external influence",
            "external force",
            "proves",
            "proof",
            "confirmed",
            "extraordinary",
            "unexplainable",
            "impossible coincidence",
            "suspicious",
            "coordinated",
            "diagnos",
            "delusion",
            "hallucinat",
            "imagined",
            "nothing happened",
            "mind control",
            "externally inserted",
            "hidden cause",
            "technology-based influence"
        )

        /**
         * Generic wording an explanation may use beyond the entry's own tokens when
         * isSafeAndGrounded checks grounding.
         */
        val MECHANISM_VOCABULARY = setOf(
            "available",
            "common",
            "contains",
            "context",
            "created",
            "creates",
            "creating",
            "environment",
            "environmental",
            "event",
            "events",
            "everyday",
            "exposure",
            "familiar",
            "frequent",
            "frequently",
            "immediate",
            "language",
            "many",
            "match",
            "matching",
            "natural",
            "naturally",
            "ordinary",
            "opportunities",
            "opportunity",
            "overlap",
            "recorded",
            "related",
            "relationship",
            "same",
            "share",
            "shared",
            "source",
            "specific",
            "spoken",
            "strong",
            "support",
            "topics",
            "two",
            "words",
            "yet",
            "action", "actions", "breathing", "continuously", "daily", "day",
            "happens", "occurs", "physical", "witness", "speech", "throughout",
            "visible", "weather", "english", "happen", "similar", "radio", "tv",
            "association", "appears", "history", "more", "explanation"
        )
    }
}
