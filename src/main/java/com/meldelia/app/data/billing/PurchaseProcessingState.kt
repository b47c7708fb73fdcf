/*
 * Models purchase processing as idle, reconciling, or failed with the BillingFailure that caused
 * it.
 */
package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.BillingFailure

sealed interface PurchaseProcessingState {
  data object Idle : PurchaseProcessingState
  data object Reconciling : PurchaseProcessingState
  data class Failed(val failure: BillingFailure) : PurchaseProcessingState
}
