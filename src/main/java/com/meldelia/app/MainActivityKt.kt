/*
 * Runs purchase reconciliation through startApplicationComponent, so any thrown Exception goes to
 * onFailure instead of escaping.
 */
package com.meldelia.app

internal fun reconcilePurchasesOnActivityResume(
    reconcilePurchases: () -> Unit,
    onFailure: (Exception) -> Unit = {},
) {
    startApplicationComponent(
        onFailure = onFailure,
        starter = reconcilePurchases,
    )
}
