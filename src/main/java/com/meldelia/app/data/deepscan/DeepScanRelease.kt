package com.meldelia.app.data.deepscan

import kotlinx.coroutines.sync.withLock

internal suspend fun DeepScanCoordinator.releaseOwned(
    operation: DeepScanCoordinator.OwnedOperation,
) {
    // Holds operationMutex like cancelReport, so ownership is never cleared mid-cancel.
    operationMutex.withLock {
        clearOwnership(operation)
    }
}
