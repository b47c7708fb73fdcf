package com.meldelia.app.core.analysis.deepscan

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Checks whether the current Deep Scan stage is still active.
 */
private suspend fun deepScanCancellationCheck() {
    // Throws CancellationException once the calling coroutine's job is cancelled, so the stage
    // stops here.
    coroutineContext.ensureActive()
}
