/*
 * Lists relevance levels, each with the string key used to compare and store it.
 */
package com.meldelia.app.core.analysis.deepscan

internal enum class DeepScanRelevance(val storageKey: String) {
    LOW("low"),
    MODERATE("moderate"),
    HIGH("high");
}
