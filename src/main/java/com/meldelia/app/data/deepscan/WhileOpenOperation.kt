package com.meldelia.app.data.deepscan

import kotlinx.coroutines.CoroutineScope

// Operation body used by DeepScanCoordinator.whileOpen: it only runs the caller's block.
internal fun <T> whileOpenOperation(
    block: suspend () -> T,
): suspend CoroutineScope.() -> T = { block() }
