package com.meldelia.app.data.analysis

import java.util.concurrent.CancellationException

/**
 * Wrapper for cancellation thrown explicitly by an analysis workflow.
 */
internal class ExplicitAnalysisCancellation(
    val cancellation: CancellationException
) : RuntimeException(cancellation)
