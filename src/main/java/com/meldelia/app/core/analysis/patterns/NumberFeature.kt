/*
 * Describes a number by key, literal and kinds. The kinds must be non-empty, unique and ordered as
 * NumberKind declares them. Outside code can only use the public constructor, which passes the
 * kinds through ownedImmutableList.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

/**
 * Makes copy() share the private constructor's visibility, so copy cannot skip the public
 * constructor.
 */
@ConsistentCopyVisibility
data class NumberFeature private constructor(
    val normalizedKey: String,
    val literal: String,
    val kinds: List<NumberKind>,
    private val immutableMarker: FeatureImmutableMarker,
) {
    // Public entry point: takes an owned immutable copy of the given kinds.
    constructor(
        normalizedKey: String,
        literal: String,
        kinds: List<NumberKind>,
    ) : this(normalizedKey, literal, ownedImmutableList(kinds), FeatureImmutableMarker)

    init {
        require(normalizedKey.isNotBlank()) { "Number key must not be blank" }
        require(literal.isNotBlank()) { "Number literal must not be blank" }
        require(kinds.isNotEmpty()) { "Number kinds must not be empty" }
        require(kinds.distinct().size == kinds.size) { "Number kinds must be unique" }
        // Example: [Clock, Integer] fails because filtering entries yields [Integer, Clock].
        require(kinds == NumberKind.entries.filter { it in kinds }) {
            "Number kinds must use stable enum order"
        }
    }
}
