/*
 * Central caps for Deep Scan storage: list item counts, text lengths measured in Unicode code
 * points, and the largest encoded JSON size in bytes.
 */
package com.meldelia.app.core.analysis.deepscan

object DeepScanStorageLimits {
    const val MAX_REPORT_SUPPORTING_IDS: Int = 24
    const val MAX_FINDINGS: Int = 12
    const val MAX_LIMITATIONS: Int = 12
    const val MAX_CLASSIFICATIONS: Int = 12
    const val MAX_ALTERNATIVE_KINDS: Int = 12
    const val MAX_TITLE_CODE_POINTS: Int = 160
    const val MAX_SUMMARY_CODE_POINTS: Int = 2_000
    const val MAX_EXPLANATION_CODE_POINTS: Int = 4_000
    const val MAX_LIMITATION_CODE_POINTS: Int = 1_000
    const val MAX_KEY_CODE_POINTS: Int = 64
    const val MAX_VERSION_CODE_POINTS: Int = 160
    const val MAX_SUPPORTING_IDS_PER_FINDING: Int = 24
    const val MAX_FINGERPRINT_CODE_POINTS: Int = 256
    const val MAX_CANDIDATE_ID_CODE_POINTS: Int = 128
    /**
     * 256 * 1024 evaluates to 262,144 bytes.
     */
    const val MAX_ENCODED_JSON_BYTES: Int = 256 * 1024
}
