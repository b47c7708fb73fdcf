/*
 * Cancels a pending operation, then fails because the coordinator is closed.
 */
package com.meldelia.app.data.deepscan

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

private suspend fun cancelOperationAndFail(operation: Deferred<*>): Nothing {
    // Waits for cancellation to finish before throwing.
    operation.cancelAndJoin()
    throw IllegalStateException("Deep Scan coordinator is closed")
}
