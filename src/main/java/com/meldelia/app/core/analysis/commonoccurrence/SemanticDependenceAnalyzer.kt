/*
 * Rates how closely a trigger phrase and a matching phrase are related. Both phrases are
 * normalized to lowercase alphanumeric tokens and matched against fixed term groups. Candidate
 * rules come from a group both phrases share, from edges that link one phrase's group to the
 * other's, and from shared content tokens. Each rule is scored from the injected config, and a
 * separate context-fit score comes from the location, description and source text. The result
 * carries the larger of the two scores, a confidence based on which signal fired, and the activity
 * opportunities of every matched group.
 */
package com.meldelia.app.core.analysis.commonoccurrence

/**
 * Scores how two phrases relate through fixed semantic groups, the edges
 * between those groups and context mappings.
 */
class SemanticDependenceAnalyzer(
    private val config: CommonOccurrenceConfig = CommonOccurrenceConfig.Production,
) {
    /**
     * The result's score is the higher of the best rule score and the context fit. Confidence is
     * 1.0 whenever any rule matched, 0.90 when only context fit is positive, and 0.50 otherwise.
     */
    fun analyze(
        triggerText: String,
        matchingText: String,
        context: SemanticContext = SemanticContext(),
    ): SemanticDependenceResult {
        // Complete-token normalization only: text is lowercased and reduced
        // to its [a-z0-9]+ runs, so punctuation and other characters drop out.
        val trigger = normalizedPhrase(triggerText)
        val matching = normalizedPhrase(matchingText)
        // Input with no letters or digits, such as "!!!", normalizes to an empty string and
        // returns the unavailable component before any group or context lookup.
        if (trigger.isBlank() || matching.isBlank()) {
            return SemanticDependenceResult(
                component = ComponentScore.Unavailable,
                strongestRule = null,
                relationshipAssociation = 0.0,
                contextFit = 0.0,
                activityOpportunities = emptySet(),
            )
        }

        // A phrase can fall into several groups at once. For example, "cold car" matches both the
        // "cold" and "car" groups, and every match is kept for the intersection and edge checks
        // below.
        val triggerGroups = groups.filterTo(mutableSetOf()) { group -> group.matches(trigger) }
        val matchingGroups = groups.filterTo(mutableSetOf()) { group -> group.matches(matching) }
        val candidateRules = mutableListOf<SemanticRuleKind>()

        // A group matched by both phrases adds its own withinRule. For example, "rain" and "rainy
        // day" both hit the rain group, which adds SHARED_ENVIRONMENTAL_PHENOMENON.
        triggerGroups.intersect(matchingGroups).forEach { group ->
            candidateRules += group.withinRule
        }
        // Every edge is tested, so several edge rules can pile up in candidateRules next to the
        // same-group rules. Duplicates do no harm because only the maximum is used.
        edges.forEach { edge ->
            if (edge.matches(triggerGroups, matchingGroups)) {
                candidateRules += edge.rule
            }
        }

        // Same-word cases such as breathe/breathing/breathed are the same
        // canonical head and carry the inflectional-identity signal.
        if (normalizedContentTerms(triggerText).intersect(normalizedContentTerms(matchingText)).isNotEmpty()) {
            candidateRules += SemanticRuleKind.INFLECTIONAL_IDENTITY
        }

        // The rule whose configured score is highest wins. maxByOrNull keeps the first of equally
        // scored rules, so a tie is settled by insertion order: same-group rules, then edges, then
        // inflectional identity.
        val strongestRule = candidateRules.maxByOrNull(::ruleScore)
        val relationshipAssociation = strongestRule?.let(::ruleScore) ?: 0.0
        val contextFit = calculateContextFit(trigger, matching, context)
        // For example, a rule scoring 0.6 and a context fit of 0.95 give a score of 0.95.
        // Confidence still stays at 1.0, because a rule was found.
        val score = maxOf(relationshipAssociation, contextFit)
        val confidence = when {
            strongestRule != null -> 1.0
            contextFit > 0.0 -> 0.90
            else -> 0.50
        }
        // Opportunities are gathered from the groups of either phrase, even when no rule linked
        // the two. So "breathing" paired with "road" still reports CONTINUOUS.
        val opportunities = buildSet {
            (triggerGroups + matchingGroups).forEach { group ->
                group.activityOpportunity?.let { add(it) }
            }
        }
        return SemanticDependenceResult(
            component = ComponentScore(score, confidence),
            strongestRule = strongestRule,
            relationshipAssociation = relationshipAssociation,
            contextFit = contextFit,
            activityOpportunities = opportunities,
        )
    }

    /**
     * Public access to the same config lookup that analyze uses, so callers can compare a score
     * with a specific rule's value.
     */
    fun scoreFor(rule: SemanticRuleKind): Double = ruleScore(rule)

    /**
     * This when is used as an expression over the enum, so it must be exhaustive. Adding a
     * SemanticRuleKind constant will not compile until it gets a branch here.
     */
    private fun ruleScore(rule: SemanticRuleKind): Double = when (rule) {
        SemanticRuleKind.INFLECTIONAL_IDENTITY -> config.inflectionalIdentityScore
        SemanticRuleKind.SYNONYM -> config.synonymScore
        SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON -> config.sharedEnvironmentalPhenomenonScore
        SemanticRuleKind.DIRECT_PHYSICAL_RELATIONSHIP -> config.directPhysicalRelationshipScore
        SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT -> config.causeEffectOrActivityObjectScore
        SemanticRuleKind.OBJECT_ENVIRONMENT -> config.objectEnvironmentScore
        SemanticRuleKind.LOCATION_TOPIC -> config.locationTopicScore
    }

    private fun calculateContextFit(
        triggerNormalized: String,
        matchingNormalized: String,
        context: SemanticContext,
    ): Double {
        // The two phrases are joined with a space, so a multi-word subject term can straddle them.
        // For example, trigger "sun" with matching "beam" satisfies "sun beam".
        val eventText = "$triggerNormalized $matchingNormalized"
        // Null fields are dropped before joining. The joined text is then normalized the same way
        // as the phrases, so that containsWholePhrase sees single-spaced tokens.
        val contextText = normalizedPhrase(
            listOfNotNull(
                context.location,
                context.description,
                context.source?.customSource,
                context.source?.source?.storageKey,
            ).joinToString(" "),
        )
        // A mapping contributes its fit only when a subject term appears in the event text and a
        // context term appears in the context text. The result is the largest such fit. For
        // example, "engine noise" with location "Garage" gives 0.95, and a result of no matches is
        // 0.0.
        return contextMappings
            .maxOfOrNull { mapping ->
                if (mapping.subjectTerms.any { term -> eventText.containsWholePhrase(term) } &&
                    mapping.contextTerms.any { term -> contextText.containsWholePhrase(term) }
                ) {
                    mapping.fit
                } else {
                    0.0
                }
            } ?: 0.0
    }

    /**
     * A named set of terms. A phrase belongs to the group when it contains any term as a whole
     * phrase. withinRule applies when both phrases land in the same group.
     */
    private data class SemanticGroup(
        val id: String,
        val terms: Set<String>,
        val withinRule: SemanticRuleKind,
        val activityOpportunity: ActivityOpportunity? = null,
    ) {
        /**
         * Inflected forms such as "breathes" are listed one by one because matching is by whole
         * tokens, so "breath" alone would not match "breathes".
         */
        fun matches(text: String): Boolean = terms.any { term -> text.containsWholePhrase(term) }
    }

    /**
     * Links two groups by their id strings. An id that matches no entry in groups can never fire.
     */
    private data class SemanticEdge(
        val leftGroup: String,
        val rightGroup: String,
        val rule: SemanticRuleKind,
    ) {
        fun matches(
            triggerGroups: Set<SemanticGroup>,
            matchingGroups: Set<SemanticGroup>,
        ): Boolean {
            // Matching is by id, so two groups that share an id would be treated as one here.
            val triggerIds = triggerGroups.map(SemanticGroup::id).toSet()
            val matchingIds = matchingGroups.map(SemanticGroup::id).toSet()
            // The edge is symmetric: "hungry" then "meal" and "meal" then "hungry" both yield
            // CAUSE_EFFECT_OR_ACTIVITY_OBJECT.
            return triggerIds.contains(leftGroup) && matchingIds.contains(rightGroup) ||
                triggerIds.contains(rightGroup) && matchingIds.contains(leftGroup)
        }
    }

    /**
     * Pairs event subject terms with context terms. fit is the score given when both sides are
     * found.
     */
    private data class ContextMapping(
        val subjectTerms: Set<String>,
        val contextTerms: Set<String>,
        val fit: Double,
    )

    /**
     * The tables and helpers live in the companion, so every analyzer instance shares the same
     * groups, edges and mappings. Only the config differs between instances.
     */
    private companion object {
        /**
         * Union of the lookup candidates of every content token in [text].
         */
        fun normalizedContentTerms(text: String): Set<String> = buildSet {
            CommonOccurrenceText.contentTokens(text).forEach { token ->
                CommonOccurrenceText.lookupCandidates(token).forEach { candidate ->
                    add(candidate)
                }
            }
        }

        /** Complete-token normalization: lowercased [a-z0-9]+ runs joined
         *  by single spaces; everything else is removed. */
        fun normalizedPhrase(text: String): String =
            Regex("[a-z0-9]+")
                .findAll(text.lowercase())
                .joinToString(" ", transform = MatchResult::value)

        /**
         * Padding both sides with spaces limits matches to token boundaries. For example, "
         * bedroom lamp " does not contain " bed ", so "bed" misses while "bedroom" hits. This
         * relies on the single-space form produced by normalizedPhrase.
         */
        fun String.containsWholePhrase(phrase: String): Boolean =
            " $this ".contains(" $phrase ")

        /**
         * Terms must already be in normalized form, lowercase alphanumeric words separated by
         * single spaces. That is why "sun beam" and "sunbeam" are separate entries, since
         * normalization never merges them.
         */
        val groups = listOf(
            SemanticGroup(
                id = "breath",
                terms = setOf("breath", "breathe", "breathing", "breathed", "breathes"),
                withinRule = SemanticRuleKind.INFLECTIONAL_IDENTITY,
                activityOpportunity = ActivityOpportunity.CONTINUOUS,
            ),
            SemanticGroup(
                id = "sunlight",
                terms = setOf("sunshine", "sunlight", "sunny", "sunbeam", "sun beam"),
                withinRule = SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON,
                activityOpportunity = ActivityOpportunity.REPEATED_ENVIRONMENT,
            ),
            SemanticGroup(
                id = "hunger",
                terms = setOf("hunger", "hungry"),
                withinRule = SemanticRuleKind.INFLECTIONAL_IDENTITY,
                activityOpportunity = ActivityOpportunity.FREQUENT,
            ),
            SemanticGroup(
                id = "food",
                terms = setOf("food", "meal", "eating", "eat", "snack"),
                withinRule = SemanticRuleKind.SYNONYM,
                activityOpportunity = ActivityOpportunity.FREQUENT,
            ),
            SemanticGroup(
                id = "rain",
                terms = setOf("rain", "raining", "rainy", "rainfall"),
                withinRule = SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON,
                activityOpportunity = ActivityOpportunity.REPEATED_ENVIRONMENT,
            ),
            SemanticGroup(
                id = "umbrella",
                terms = setOf("umbrella", "umbrellas"),
                withinRule = SemanticRuleKind.INFLECTIONAL_IDENTITY,
            ),
            SemanticGroup(
                id = "engine",
                terms = setOf("engine", "motor"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "mechanic",
                terms = setOf("mechanic", "auto shop", "garage"),
                withinRule = SemanticRuleKind.LOCATION_TOPIC,
            ),
            SemanticGroup(
                id = "cold",
                terms = setOf("cold", "chilly", "freezing"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "heater",
                terms = setOf("heater", "heating", "furnace"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "tired",
                terms = setOf("tired", "sleepy", "fatigued"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "bed",
                terms = setOf("bed", "sleep", "bedroom"),
                withinRule = SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT,
            ),
            SemanticGroup(
                id = "car",
                terms = setOf("car", "auto", "automobile", "vehicle"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "road",
                terms = setOf("road", "street", "highway"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "doctor",
                terms = setOf("doctor", "physician"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "hospital",
                terms = setOf("hospital", "clinic"),
                withinRule = SemanticRuleKind.SYNONYM,
            ),
            SemanticGroup(
                id = "snow",
                terms = setOf("snow", "snowing", "snowy"),
                withinRule = SemanticRuleKind.SHARED_ENVIRONMENTAL_PHENOMENON,
                activityOpportunity = ActivityOpportunity.REPEATED_ENVIRONMENT,
            ),
            SemanticGroup(
                id = "winter_clothing",
                terms = setOf("winter clothing", "coat", "jacket", "gloves", "scarf"),
                withinRule = SemanticRuleKind.OBJECT_ENVIRONMENT,
            ),
        )

        /**
         * Each edge names groups defined above. Only these eight pairs produce cross-group rules,
         * and any other pair of different groups gets no rule.
         */
        val edges = listOf(
            SemanticEdge("hunger", "food", SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT),
            SemanticEdge("rain", "umbrella", SemanticRuleKind.DIRECT_PHYSICAL_RELATIONSHIP),
            SemanticEdge("engine", "mechanic", SemanticRuleKind.LOCATION_TOPIC),
            SemanticEdge("cold", "heater", SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT),
            SemanticEdge("tired", "bed", SemanticRuleKind.CAUSE_EFFECT_OR_ACTIVITY_OBJECT),
            SemanticEdge("car", "road", SemanticRuleKind.OBJECT_ENVIRONMENT),
            SemanticEdge("doctor", "hospital", SemanticRuleKind.LOCATION_TOPIC),
            SemanticEdge("snow", "winter_clothing", SemanticRuleKind.OBJECT_ENVIRONMENT),
        )

        /**
         * Mappings match independently of groups. The prescription mapping has no corresponding
         * group, so medicine-related phrases can score only through context fit. "vehicle",
         * "hungry" and "hunger" appear on both sides, so such a word in the context alone
         * satisfies the context condition.
         */
        val contextMappings = listOf(
            ContextMapping(
                subjectTerms = setOf("engine", "motor", "car", "vehicle"),
                contextTerms = setOf("auto shop", "mechanic", "garage", "vehicle"),
                fit = 0.95,
            ),
            ContextMapping(
                subjectTerms = setOf("prescription", "medicine", "medication"),
                contextTerms = setOf("pharmacy", "drugstore"),
                fit = 0.95,
            ),
            ContextMapping(
                subjectTerms = setOf("food", "meal", "hungry", "hunger"),
                contextTerms = setOf("kitchen", "restaurant", "hungry", "hunger"),
                fit = 0.90,
            ),
            ContextMapping(
                subjectTerms = setOf("sunshine", "sunlight", "sunny", "sun beam", "sunbeam"),
                contextTerms = setOf("sunny", "outdoors", "outside", "window", "daylight"),
                fit = 0.95,
            ),
        )
    }
}
