/*
 * Wraps a coroutine context as a callable that throws CancellationException once the context's job
 * has been cancelled.
 */
package com.meldelia.app.core.analysis.patterns

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class EnhanceRelationshipsProspectiveContextEnsureActive(private val context: CoroutineContext) : () -> Unit {
    override fun invoke() {
        context.ensureActive()
    }
}
