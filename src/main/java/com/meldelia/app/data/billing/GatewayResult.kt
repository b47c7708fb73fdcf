/*
 * Wraps one response code, so direct calls and query results share one outcome type.
 */
package com.meldelia.app.data.billing

data class GatewayResult(val code: GatewayResponseCode)
