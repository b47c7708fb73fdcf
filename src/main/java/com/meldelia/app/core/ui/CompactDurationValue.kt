/*
 * Pairs a decimal amount with its unit and a fraction-digit limit.
 */
package com.meldelia.app.core.ui

import java.math.BigDecimal

data class CompactDurationValue(
    val amount: BigDecimal,
    val unit: CompactDurationUnit,
    val maximumFractionDigits: Int,
)
