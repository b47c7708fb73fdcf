/*
 * Lists three confidence levels, each with a lowercase storage key.
 */
package com.meldelia.app.core.analysis.deepscan

enum class DeepScanConfidence(
    val storageKey: String,
) {
    LOW("low"),
    MODERATE("moderate"),
    HIGH("high"),
    ;
}
