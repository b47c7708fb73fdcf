/*
 * Adds two Int values; a sum past Int.MAX_VALUE wraps around silently.
 */
package com.meldelia.app.core.analysis.patterns

internal object TemporalIntSumFirst : (Int, Int) -> Int {
    override fun invoke(first: Int, second: Int): Int = first + second
}
