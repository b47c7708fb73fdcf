package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.AnalysisEntry
import com.meldelia.app.core.analysis.patterns.IdentityFeature

// Holds the nested types that build alias sets for identities, plus the small value types
// for association keys, candidate drafts and identity matches and replacements.
class DeepScanCandidateEngine {

    private companion object

    private data class CandidateDraft(
        val id: String,
        val kind: DeepScanCandidateKind,
        val label: String,
        val localScore: Double,
        val metrics: DeepScanLocalMetrics,
        val supportingEntryIds: List<String>
    )

    private data class AssociationKey(val first: String, val second: String)

    private data class IdentityReplacement(
        val pattern: Regex,
        val alias: String
    )

    private data class IdentityMatch(
        val replacement: IdentityReplacement,
        val match: MatchResult
    )

    private data class AliasSet(
        val people: Map<String, String>,
        val locations: Map<String, String>,
        val replacements: List<IdentityReplacement>
    ) {
        // Replaces every identity mention in value with its alias.
        fun sanitize(value: String): String {
            if (replacements.isEmpty() || value.isEmpty()) return value
            val result = StringBuilder(value.length)
            var offset = 0

            while (offset < value.length) {
                // Picks the earliest match; at equal start the longest wins, so "Ann Lee" beats
                // "Ann", and the alias breaks any remaining tie.
                val nextMatch = replacements
                    .asSequence()
                    .mapNotNull { replacement ->
                        replacement.pattern.find(value, startIndex = offset)
                            ?.let { match -> IdentityMatch(replacement = replacement, match = match) }
                    }
                    .minWithOrNull(
                        compareBy<IdentityMatch> { it.match.range.first }
                            .thenByDescending { it.match.range.last - it.match.range.first }
                            .thenBy { it.replacement.alias }
                    )
                    ?: break

                result.append(value, offset, nextMatch.match.range.first)
                result.append(nextMatch.replacement.alias)
                // Scanning resumes after the match, so inserted aliases and replaced text are
                // never matched again.
                offset = nextMatch.match.range.last + 1
            }

            result.append(value, offset, value.length)
            return result.toString()
        }

        companion object {
            private val identityOrder: Comparator<IdentityFeature> =
                compareBy<IdentityFeature> { feature -> feature.normalizedKey }
                    .thenBy { feature -> feature.displayName }

            fun create(features: List<AnalysisEntry>): AliasSet {
                // Aliases number distinct keys in sorted order, so keys "ana" and "bo" always
                // become Person 1 and Person 2, whatever the entry order.
                val people = features
                    .asSequence()
                    .flatMap { feature -> feature.people.asSequence() + listOfNotNull(feature.witnessIdentity) }
                    .distinctBy { feature -> feature.normalizedKey }
                    .sortedBy { feature -> feature.normalizedKey }
                    .mapIndexed { index, feature -> feature.normalizedKey to "Person ${index + 1}" }
                    .toMap()
                val locations = features
                    .mapNotNull { feature -> feature.location }
                    .distinctBy { feature -> feature.normalizedKey }
                    .sortedBy { feature -> feature.normalizedKey }
                    .mapIndexed { index, feature -> feature.normalizedKey to "Location ${index + 1}" }
                    .toMap()

                // Both the display name and the normalized key map to the alias, so either
                // spelling is replaced.
                val aliasesByLiteral = linkedMapOf<String, String>()
                features
                    .asSequence()
                    .flatMap { feature -> feature.people.asSequence() + listOfNotNull(feature.witnessIdentity) }
                    .sortedWith(identityOrder)
                    .forEach { feature ->
                        val alias = people.getValue(feature.normalizedKey)
                        aliasesByLiteral.putIfAbsent(feature.displayName, alias)
                        aliasesByLiteral.putIfAbsent(feature.normalizedKey, alias)
                    }

                // Runs after people, so putIfAbsent keeps the person alias when a literal names
                // both a person and a location.
                features
                    .asSequence()
                    .mapNotNull { feature -> feature.location }
                    .sortedWith(identityOrder)
                    .forEach { feature ->
                        val alias = people[feature.normalizedKey] ?: locations.getValue(feature.normalizedKey)
                        aliasesByLiteral.putIfAbsent(feature.displayName, alias)
                        aliasesByLiteral.putIfAbsent(feature.normalizedKey, alias)
                    }

                // Longest literal first, then alphabetical, so the replacement order does not
                // depend on the entry order.
                val replacements = aliasesByLiteral.entries
                    .sortedWith(
                        compareByDescending<Map.Entry<String, String>> { entry -> entry.key.length }
                            .thenBy { entry -> entry.key }
                    )
                    .map { entry ->
                        IdentityReplacement(
                            pattern = identityRegex(entry.key),
                            alias = entry.value
                        )
                    }

                return AliasSet(people = people, locations = locations, replacements = replacements)
            }

            private fun identityRegex(literal: String): Regex {
                // Each whitespace run in the literal matches any run of spaces or separators, so
                // "Ann  Lee" matches "Ann Lee".
                val parts = literal.trim().split(Regex("[\\p{Z}\\s]+"))
                val separator = "[\\p{Z}\\s]+"
                val pattern = parts.joinToString(separator) { part -> Regex.escape(part) }
                // The lookarounds stop "Ann" from matching inside "Anna" or "Ann2", and case is
                // ignored.
                return Regex(
                    pattern = "(?<![\\p{L}\\p{N}])$pattern(?![\\p{L}\\p{N}])",
                    options = setOf(RegexOption.IGNORE_CASE)
                )
            }
        }
    }

}
