/*
 * Records what a deep-scan run analysed: its time window, entry count, input fingerprint and two
 * version strings. The init block rejects inconsistent values at construction.
 */
package com.meldelia.app.core.analysis.deepscan

import java.time.Instant

data class DeepScanReportInput(
    val analysisStart: Instant,
    val analysisEnd: Instant,
    val inputEntryCount: Int,
    val inputFingerprint: String,
    val analysisVersion: String,
    val discoveryVersion: String,
) {
    init {
        // An equal start and end pass, so a zero-length window is allowed.
        require(!analysisEnd.isBefore(analysisStart)) { "Analysis range must be monotonic" }
        require(inputEntryCount >= 0) { "Input entry count must not be negative" }
        inputFingerprint.requireBoundedText("Input fingerprint", maximumCodePoints = 256)
        analysisVersion.requireBoundedText("Analysis version", maximumCodePoints = 160)
        discoveryVersion.requireBoundedText("Discovery version", maximumCodePoints = 160)
    }
}
