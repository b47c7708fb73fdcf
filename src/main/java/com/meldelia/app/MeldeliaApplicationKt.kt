/*
 * Starts and stops application components so that one failing component does not block the others.
 * startApplicationComponent turns a thrown Exception into a false result plus a callback.
 * startPaidAnalysisComponents gathers two such results into a PaidAnalysisStartState, which
 * closeApplicationComponents later reads to skip components that never started.
 */
package com.meldelia.app

internal fun startApplicationComponent(
    onFailure: (Exception) -> Unit = {},
    starter: () -> Unit,
): Boolean {
    // Only Exception is caught, and an Error propagates. For example, if starter throws
    // IllegalStateException, onFailure receives it and the result is false.
    return try {
        starter()
        true
    } catch (failure: Exception) {
        onFailure(failure)
        false
    }
}

internal fun startPaidAnalysisComponents(
    startPurchaseProcessor: () -> Unit,
    startDeepScanCoordinator: () -> Unit,
    onPurchaseFailure: (Exception) -> Unit = {},
    onDeepScanFailure: (Exception) -> Unit = {},
): PaidAnalysisStartState {
    // Arguments run in order, purchase first. If purchase throws and deep scan succeeds, the state
    // is (false, true).
    return PaidAnalysisStartState(
        purchaseProcessorStarted = startApplicationComponent(
            onFailure = onPurchaseFailure,
            starter = startPurchaseProcessor,
        ),
        deepScanCoordinatorStarted = startApplicationComponent(
            onFailure = onDeepScanFailure,
            starter = startDeepScanCoordinator,
        ),
    )
}

internal fun closeApplicationComponents(
    paidState: PaidAnalysisStartState,
    closePurchaseProcessor: () -> Unit,
    closeDeepScanCoordinator: () -> Unit,
    closeCommonOccurrenceCoordinator: () -> Unit,
    closeSemanticCoordinator: () -> Unit,
    cancelMaintenance: () -> Unit,
) {
    // A throw from any close skips the closes after it, but finally still cancels maintenance
    // before the exception propagates.
    try {
        if (paidState.purchaseProcessorStarted) closePurchaseProcessor()
        if (paidState.deepScanCoordinatorStarted) closeDeepScanCoordinator()
        closeCommonOccurrenceCoordinator()
        closeSemanticCoordinator()
    } finally {
        cancelMaintenance()
    }
}
