/*
 * Fixed bounds for deep scan, counted in items, entries or Unicode code points and inlined
 * wherever they are referenced.
 */
package com.meldelia.app.core.analysis.deepscan

object DeepScanLimits {
    const val MAX_CANDIDATES: Int = 12
    const val MAX_EXCERPTS_PER_CANDIDATE: Int = 4
    const val MAX_LABEL_CODE_POINTS: Int = 160
    const val MAX_MATCH_CODE_POINTS: Int = 200
    const val MAX_CONTEXT_CODE_POINTS: Int = 240
    const val MAX_UNIQUE_ENTRIES: Int = 24
    const val MAX_TRIGGER_CODE_POINTS: Int = 200
    /**
     * This is a floor, unlike the other constants, which are all caps.
     */
    const val MINIMUM_ENTRIES: Int = 15
}
