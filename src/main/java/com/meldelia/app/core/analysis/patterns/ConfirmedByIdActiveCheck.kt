/*
 * Wraps a coroutine context as a no-argument callback that throws CancellationException once that
 * context is no longer active.
 */
package com.meldelia.app.core.analysis.patterns

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

private class ConfirmedByIdActiveCheck(private val context: CoroutineContext) : () -> Unit {
    override fun invoke() {
        context.ensureActive()
    }
}
