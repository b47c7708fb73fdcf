/*
 * Starts a purchase flow from an Activity by product id alone, returning a core-layer
 * BillingLaunchResult.
 */
package com.meldelia.app.data.billing

import android.app.Activity
import com.meldelia.app.core.billing.BillingLaunchResult

interface BillingFlowLauncher {
    fun launch(activity: Activity, productId: String): BillingLaunchResult
}
