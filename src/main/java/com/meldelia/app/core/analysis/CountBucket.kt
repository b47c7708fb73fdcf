/*
 * Pairs a key with a count; construction rejects negative counts.
 */
package com.meldelia.app.core.analysis

data class CountBucket<K>(
    val key: K,
    val count: Int,
) {
    init {
        require(count >= 0) { "Bucket count must not be negative" }
    }
}
