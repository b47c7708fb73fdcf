/*
 * The preflight outcome; slot and maximumCodePoints are set only for STRING_TOO_LONG and are null
 * for MALFORMED_JSON.
 */
package com.meldelia.app.data.deepscan

sealed interface DeepScanJsonPreflightResult{
    data object Accepted: DeepScanJsonPreflightResult

    data class Rejected(
        val failure: DeepScanJsonPreflightFailure,
        val slot: DeepScanJsonStringSlot? = null,
        val maximumCodePoints: Int? = null,
    ): DeepScanJsonPreflightResult
}
