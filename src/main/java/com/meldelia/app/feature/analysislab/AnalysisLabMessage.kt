/*
 * Kinds of transient message the screen can show for purchase, entitlement, entry and scan
 * outcomes.
 */
package com.meldelia.app.feature.analysislab

enum class AnalysisLabMessage {
    PURCHASE_CANCELLED,
    PURCHASE_UNAVAILABLE,
    PURCHASE_FAILED,
    RECONCILING_ALREADY_OWNED,
    NEEDS_ENTRIES,
    NO_ENTITLEMENT,
    START_FAILED,
    RETRY_FAILED,
}
