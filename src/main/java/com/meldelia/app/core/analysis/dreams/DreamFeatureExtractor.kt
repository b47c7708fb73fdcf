/*
 * Finds recurring dream motifs and self-reported emotions in a free-text dream narrative,
 * returning at most one finding per feature with the span that triggered it. Characters are
 * scanned one at a time, and quoted speech is replaced by a same-length placeholder. Each finished
 * sentence goes to a nested analyzer that tracks whether the narrator is describing waking life,
 * splits the remaining text into clauses and runs a fixed table of regex rules, skipping hedged or
 * negated matches. Masking never changes length, so offsets found in the buffer index the original
 * narrative directly.
 */
package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.ownedImmutableList
import kotlinx.coroutines.yield

class DreamFeatureExtractor {
    /**
     * Only the first match per feature counts. Yields let a long narrative be cancelled between
     * characters, sentences, clauses and candidates.
     */
    suspend fun extract(narrative: String): List<DreamFinding> {
        val findings = linkedMapOf<DreamFeature, DreamFinding>()
        val sentence = StringBuilder()
        var sentenceStart = 0
        // Non-null while inside a quotation, holding the character that will end it.
        var closingQuote: Char? = null
        var overlongSentence = false
        // Carries across sentences: after a waking remark, later sentences are skipped until one
        // re-enters the dream.
        var wakingContext = false

        suspend fun analyzeSentence() {
            yield()
            // A sentence cut off at MAX_SENTENCE_UTF16 is never analyzed and counts as a waking
            // remark, so following sentences stay ignored until a dream marker appears.
            if (overlongSentence) {
                wakingContext = true
                return
            }
            val text = sentence.toString()
            val wake = WAKING.findAll(text).lastOrNull()
            val dream = DREAM_CONTEXT.findAll(text).lastOrNull()
            // Captured before wakingContext changes; when true, analysis must start at the dream
            // marker rather than at the sentence start.
            val anchoredToDream = wakingContext || wake != null
            if (wake != null) {
                wakingContext = true
                if (dream == null || dream.range.first < wake.range.first) return
            }
            if (dream != null) wakingContext = false
            if (wakingContext) return
            // After waking context, only the text from the return to the dream is analyzed.
            val searchStart = if (anchoredToDream) requireNotNull(dream).range.first else 0
            var uncertainAttribution = false

            suspend fun analyzeClause(clauseStart: Int, clauseEnd: Int) {
                yield()
                val clause = text.substring(clauseStart, clauseEnd)
                if (clause.isBlank()) return
                val subordinate = uncertainAttribution && SUBORDINATE_PREFIX.containsMatchIn(clause)
                uncertainAttribution = subordinate || UNCERTAIN_PREFIX.containsMatchIn(clause)
                if (subordinate) return
                RULES.forEach { rule ->
                    yield()
                    // Features already found earlier in the narrative are not searched again.
                    if (rule.feature in findings) return@forEach
                    var match: MatchResult? = null
                    for (candidate in rule.expression.findAll(clause)) {
                        yield()
                        val prefix = clause.substring(0, candidate.range.first)
                        if (UNCERTAIN_PREFIX.containsMatchIn(prefix)) continue
                        // The actor alternative allows up to three words before "chasing me", so
                        // "a man not chasing me" matches and is rejected here by its "not".
                        if (rule.feature == DreamFeature.Chased && NEGATED_ACTOR.containsMatchIn(candidate.value)) continue
                        val excluded = rule.excludedFollowing
                        if (excluded != null && excluded.containsMatchIn(clause.substring(candidate.range.last + 1))) continue
                        match = candidate
                        break
                    }
                    if (match != null) {
                        // With sentenceStart 40, clauseStart 5 and a match at 3, evidence spans
                        // narrative offsets 48 to 48 plus the match length.
                        val start = sentenceStart + clauseStart + match.range.first
                        val end = start + match.value.length
                        val quotedText = narrative.substring(start, end)
                        findings[rule.feature] = DreamFinding(
                            feature = rule.feature,
                            evidence = listOf(DreamEvidence(rule.id, start, end, quotedText)),
                        )
                    }
                }
            }

            var clauseStart = searchStart
            // Searching from searchStart keeps text before the dream marker out of every clause;
            // separator text itself belongs to neither neighbouring clause.
            CLAUSE_SEPARATOR.findAll(text, searchStart).forEach { separator ->
                analyzeClause(clauseStart, separator.range.first)
                clauseStart = separator.range.last + 1
            }
            analyzeClause(clauseStart, text.length)
        }

        narrative.forEachIndexed { index, character ->
            if (index % 128 == 0) yield()
            // A quote mark between letters or digits, as in "don't", is an apostrophe and neither
            // opens nor closes a quotation.
            val apostrophe = character in "'\u2019" &&
                narrative.getOrNull(index - 1)?.isLetterOrDigit() == true &&
                narrative.getOrNull(index + 1)?.isLetterOrDigit() == true
            // Quoted text is masked, keeping sentence offsets aligned with the narrative.
            val visible: Char
            if (closingQuote != null) {
                // Only the matching mark closes: straight quotes close themselves, curly quotes
                // close on their right-hand form. If none appears, the rest of the narrative stays
                // masked, and masked terminators never split a sentence.
                if (character == closingQuote && !apostrophe) closingQuote = null
                visible = QUOTED_CHARACTER
            } else {
                closingQuote = if (apostrophe) {
                    null
                } else {
                    when (character) {
                        '"' -> '"'
                        '\'' -> '\''
                        '\u2018' -> '\u2019'
                        '\u201C' -> '\u201D'
                        else -> null
                    }
                }
                visible = if (closingQuote == null) character else QUOTED_CHARACTER
            }
            when {
                // The terminator is not buffered; the next sentence starts one past it.
                visible in ".!?;\n\r" -> {
                    analyzeSentence()
                    sentence.clear()
                    sentenceStart = index + 1
                    overlongSentence = false
                }
                // Beyond the cap, characters are dropped and only the flag records the overflow.
                sentence.length < MAX_SENTENCE_UTF16 -> sentence.append(visible)
                else -> overlongSentence = true
            }
        }
        // Flushes text after the last terminator, or the whole narrative if it has none.
        analyzeSentence()

        // Output follows DreamFeature declaration order, not discovery order.
        return DreamFeature.entries.mapNotNull(findings::get).ownedImmutableList()
    }

    private companion object {
        /**
         * Counted in Kotlin Chars, i.e. UTF-16 code units.
         */
        const val MAX_SENTENCE_UTF16 = 20_000

        const val SELF_STATE = "\\bI\\s+(?:was|am|felt|feel)\\s+(?:(?:very|really|so|extremely)\\s+)?"
        /**
         * NUL is neither letter, space nor terminator, so masked text can't complete a rule
         * pattern or end a sentence.
         */
        const val QUOTED_CHARACTER = '\u0000'
        val CLAUSE_SEPARATOR = expression(",|\\b(?:but|and|yet)\\b")
        val SUBORDINATE_PREFIX = expression("^\\s*(?:that|whether|if)\\b")
        val NEGATED_ACTOR = expression(
            "\\b(?:not|never|nobody|no|hardly|barely)\\b",
        )
        val WAKING = expression(
            "\\b(?:" +
                "I\\s+(?:woke|wake|awoke|awakened|(?:was|am)\\s+(?:fully\\s+)?awake)|" +
                "waking\\s+(?:up|life)|" +
                "(?:after|upon)\\s+(?:awakening|waking)|" +
                "(?:when|while)\\s+awake|" +
                "before\\s+(?:I\\s+(?:went|go)\\s+to\\s+sleep|bed|sleep)" +
                ")\\b",
        )
        val DREAM_CONTEXT = expression(
            "(?:^|,|\\b(?:but|and|then)\\b)\\s*" +
                "(?:then\\s+)?" +
                "(?:in\\s+(?:the|my|this)\\s+dream|back\\s+in\\s+the\\s+dream|I\\s+dreamed|I\\s+dreamt)\\b",
        )
        /**
         * Besides hedges it holds reporting verbs and negations; it is tested on the text before a
         * candidate and on each clause for uncertainAttribution.
         */
        val UNCERTAIN_PREFIX = expression(
            "\\b(?:if|whether|perhaps|maybe|" +
                "pretend(?:ed|ing)?|imagin(?:ed|ing)|wish(?:ed)?|hope(?:d)?|" +
                "thought|believed|guessed|said|says|told|denied|" +
                "not|never|no\\s+longer|hardly|barely|" +
                "wasn['\u2019]t|weren['\u2019]t|" +
                "didn['\u2019]t|don['\u2019]t|couldn['\u2019]t" +
                ")\\b",
        )
        /**
         * Each feature has exactly one rule; an optional second pattern lists words that must not
         * directly follow the match.
         */
        val RULES = listOf(
            rule(
                DreamFeature.Chased,
                "\\bI\\s+(?:was|am)\\s+(?:being\\s+)?(?:chased|pursued)\\b" +
                    "|\\b(?:someone|something|" +
                    "(?:a|an|the)\\s+(?:[a-z]+\\s+){0,2}[a-z]+)\\s+" +
                    "(?:(?:was|is)\\s+)?(?:chased|pursued|chasing|pursuing)\\s+me\\b",
            ),
            rule(
                DreamFeature.Flying,
                "\\bI\\s+(?:(?:was|am)\\s+flying|flew|could\\s+fly)\\b",
                "^\\s+(?:(?:in|on|aboard|inside)\\s+" +
                    "(?:(?:a|an|the|my)\\s+)?" +
                    "(?:plane|airplane|aeroplane|helicopter|aircraft)|" +
                    "(?:a|an|the|my)\\s+(?:plane|airplane|helicopter))\\b",
            ),
            rule(
                DreamFeature.Falling,
                "\\bI\\s+(?:(?:was|am)\\s+falling|fell)\\b",
                "^\\s+(?:asleep|in\\s+love|" +
                    "for\\b|behind\\b|ill\\b|silent\\b|apart\\b|out\\s+with\\b|" +
                    "into\\s+(?:sleep|a\\s+sleep))",
            ),
            rule(
                DreamFeature.Lost,
                "\\bI\\s+(?:was|am|felt|feel|got)\\s+lost\\b" +
                    "|\\bI\\s+(?:could\\s+not|couldn['\u2019]t|cannot|can['\u2019]t)\\s+find\\s+my\\s+way\\b",
                "^\\s+(?:for\\s+words|in\\s+thought)\\b",
            ),
            rule(
                DreamFeature.School,
                "\\bI\\s+(?:(?:was|am|went)\\s+(?:back\\s+)?(?:at|to|in)" +
                    "|sat\\s+in)\\s+" +
                    "(?:(?:a|the|my|old)\\s+){0,2}(?:school|classroom)\\b",
                "^\\s+of\\s+fish\\b",
            ),
            rule(
                DreamFeature.MissedTransport,
                "\\bI\\s+missed\\s+(?:the|my|a)\\s+(?:bus|train|flight|plane|ferry)\\b" +
                    "|\\bI\\s+was\\s+late\\s+for\\s+(?:the|my|a)\\s+(?:bus|train|flight|plane|ferry)\\b",
            ),
            rule(
                DreamFeature.Trapped,
                "\\bI\\s+(?:was|am|felt|feel)\\s+(?:trapped|locked\\s+in)\\b" +
                    "|\\bI\\s+(?:could\\s+not|couldn['\u2019]t|cannot|can['\u2019]t)\\s+escape\\b",
            ),
            rule(
                DreamFeature.TeethLoss,
                "\\bmy\\s+(?:teeth|tooth)\\s+(?:(?:were|was)\\s+)?(?:fell|falling|fall)\\s+out\\b" +
                    "|\\bI\\s+(?:(?:was|am)\\s+losing|lost)\\s+my\\s+teeth\\b",
            ),
            emotion(DreamFeature.Fear, "afraid|scared|frightened|terrified|fearful", "fear|terror"),
            emotion(DreamFeature.Joy, "happy|joyful|delighted|overjoyed", "joy|happiness"),
            emotion(DreamFeature.Sadness, "sad|sorrowful|unhappy", "sadness|sorrow"),
            emotion(DreamFeature.Anger, "angry|furious|enraged", "anger|rage"),
            emotion(DreamFeature.Confusion, "confused|bewildered|perplexed", "confusion"),
            emotion(DreamFeature.Calm, "calm|peaceful|relaxed", "calm|peace"),
        )

        /**
         * Case-insensitive, so the lower-case [a-z] classes also match capitals.
         */
        fun expression(pattern: String): Regex =
            Regex(pattern, RegexOption.IGNORE_CASE)

        /**
         * The id depends only on the feature's storageKey, so evidence names its feature, not the
         * alternative that matched.
         */
        fun rule(
            feature: DreamFeature,
            pattern: String,
            excludedFollowing: String? = null,
        ) = Rule(
            feature = feature,
            id = "${feature.storageKey}.explicit.v1",
            expression = expression(pattern),
            excludedFollowing = excludedFollowing?.let(::expression),
        )

        fun emotion(feature: DreamFeature, adjectives: String, nouns: String) = rule(
            feature,
            "$SELF_STATE(?:$adjectives)\\b|\\bI\\s+(?:felt|feel)\\s+(?:$nouns)\\b",
        )
    }

    /**
     * excludedFollowing is null when a rule has no exclusion.
     */
    private data class Rule(
        val feature: DreamFeature,
        val id: String,
        val expression: Regex,
        val excludedFollowing: Regex? = null,
    )
}
