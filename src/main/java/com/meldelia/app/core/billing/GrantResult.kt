/*
 * Gives the outcome of a grant, either a newly inserted entitlement or an existing one, each with
 * its ID.
 */
package com.meldelia.app.core.billing

sealed interface GrantResult {
    data class Inserted(val entitlementId: String) : GrantResult

    data class AlreadyGranted(val entitlementId: String) : GrantResult
}
