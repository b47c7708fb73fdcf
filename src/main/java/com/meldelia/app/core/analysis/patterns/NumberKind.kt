/*
 * Number kinds, declared in the order NumberFeature kinds must follow.
 */
package com.meldelia.app.core.analysis.patterns

enum class NumberKind {
    Integer,
    Clock,
    RepeatedDigits,
    Mirrored,
    DateLike,
    Sequence,
}
