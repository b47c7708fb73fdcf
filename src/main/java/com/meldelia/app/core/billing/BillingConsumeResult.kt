/*
 * Outcome of consuming a purchase. Failures are split into retryable and terminal, and each
 * carries its BillingFailure.
 */
package com.meldelia.app.core.billing

sealed interface BillingConsumeResult {
    data object Consumed : BillingConsumeResult
    data object NotOwned : BillingConsumeResult
    data class Retryable(val failure: BillingFailure) : BillingConsumeResult
    data class Terminal(val failure: BillingFailure) : BillingConsumeResult
}
