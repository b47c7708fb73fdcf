/*
 * Wraps a coroutine context so each call throws CancellationException if its job has been
 * cancelled.
 */
package com.meldelia.app.core.analysis.patterns

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class AnalyzeSnapshotEnsureActive3(private val context: CoroutineContext) : () -> Unit {
    override fun invoke() {
        context.ensureActive()
    }
}
