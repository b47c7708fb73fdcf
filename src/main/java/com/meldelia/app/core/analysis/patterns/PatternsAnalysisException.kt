/*
 * Thrown by PatternsAnalysisEngine.analyze to wrap non-cancellation failures, keeping the original
 * cause.
 */
package com.meldelia.app.core.analysis.patterns

class PatternsAnalysisException(cause: Throwable) : Exception("Patterns analysis failed", cause)
