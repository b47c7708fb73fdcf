/*
 * Tracks reconciliation progress: idle, requested, in progress, or failed.
 */
package com.meldelia.app.feature.reports

enum class PurchaseReconciliationStatus {
    IDLE,
    REQUESTED,
    RECONCILING,
    FAILED,
}
