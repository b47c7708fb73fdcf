/*
 * Holds the result of a deep-scan provider call: a value with its model version, no provider
 * available, or a typed failure.
 */
package com.meldelia.app.core.analysis.deepscan

sealed interface DeepScanProviderOutcome<out T> {
    data class Success<T>(val value: T, val modelVersion: String) : DeepScanProviderOutcome<T>
    data object Unavailable : DeepScanProviderOutcome<Nothing>
    data class Failure(val failure: DeepScanFailure) : DeepScanProviderOutcome<Nothing>
}
