/*
 * Bundles the screen's back, reconcile and history callbacks into one parameter.
 */
package com.meldelia.app.feature.reports

data class PurchasesReportsActions(
    val onBack: () -> Unit,
    val onReconcile: () -> Unit,
    val onHistory: () -> Unit,
)
