/*
 * Helpers shared by the chart models. They check that keys are unique and take unmodifiable list
 * copies.
 */
package com.meldelia.app.core.ui.chart

import java.util.ArrayList
import java.util.Collections

internal fun requireUniqueKeys(
    keys: List<String>,
    chartName: String,
) {
    // Keys match only when exactly equal, so "A" and "a" count as different. For ["a", "a"], the
    // list size is 2 but the set size is 1, so the check fails.
    require(keys.size == keys.toSet().size) { "$chartName keys must be unique" }
}

/**
 * Because the list is copied first, later changes to the caller's list do not reach the model.
 */
internal fun <T : Any> List<T>.immutableSnapshot(): List<T> =
    Collections.unmodifiableList(ArrayList(this))
