package com.meldelia.app.core.model

import java.util.Collections

/**
 * Zero lies outside RATED_SIGNIFICANCE_RANGE, so isRatedSignificance reports it as not rated.
 */
const val UNRATED_SIGNIFICANCE = 0
/**
 * Inclusive on both ends: 1 and 5 are rated.
 */
val RATED_SIGNIFICANCE_RANGE = 1..5

/** Returns true when this is a normal user-assigned significance score. */
fun Int.isRatedSignificance(): Boolean = this in RATED_SIGNIFICANCE_RANGE
@JvmName("isRatedSignificanceOf") fun isRatedSignificance(value: Int): Boolean = value.isRatedSignificance()
val Int.isRatedSignificance: Boolean @JvmName("isRatedSignificanceProperty") get() = isRatedSignificance()

/** Returns true when this stored time-gap category contains meaningful timing data. */
fun TimeGapCategory.isSpecified(): Boolean = this != TimeGapCategory.Unspecified
val TimeGapCategory.isSpecified: Boolean @JvmName("isSpecifiedProperty") get() = isSpecified()

/** Returns an immutable list that copies the source while preserving null elements. */
fun <T> ownedImmutableList(values: List<T>): List<T> = Collections.unmodifiableList(ArrayList(values))
@JvmName("ownedImmutableListExt") fun <T> List<T>.ownedImmutableList(): List<T> = ownedImmutableList(this)
