package com.meldelia.app.core.analysis.patterns

/**
 * Swaps the longest mapped prefix ending at a separator and keeps the tail, e.g. "a.b.c" with
 * "a.b"->"X" gives "X.c". An empty separator tries every length, and no match returns display
 * unchanged.
 */
internal fun resolveIdentityPrefix(
    display: String,
    separator: String,
    names: Map<String, String>,
): String {
    var searchEnd = if (separator.isEmpty()) display.length else display.lastIndexOf(separator).takeIf { it >= 0 } ?: return display
    while (searchEnd >= 0) {
        val prefix = display.substring(0, searchEnd)
        names[prefix]?.let { return it + display.substring(searchEnd) }
        searchEnd = if (separator.isEmpty()) searchEnd - 1 else display.lastIndexOf(separator, searchEnd - 1)
    }
    return display
}

/**
 * getValue throws if a category key is missing from its index map.
 */
internal fun observedRelationshipHypotheses(
    identities: List<NormalizedRelationshipIdentity>,
    triggerIndices: Map<String, Int>,
    matchingIndices: Map<String, Int>,
): List<PermutationHypothesis> = identities.map { identity ->
    PermutationHypothesis(
        identity.canonicalCheckpointKey,
        triggerIndices.getValue(identity.triggerCategoryKey),
        matchingIndices.getValue(identity.matchingCategoryKey),
    )
}
