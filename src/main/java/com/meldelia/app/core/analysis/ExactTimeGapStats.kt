/*
 * Summarizes the average gap between exact times, alongside how many durations were averaged out
 * of the total considered; construction rejects any inconsistent combination.
 */
package com.meldelia.app.core.analysis

import com.meldelia.app.core.validation.EntryValidationPolicy
import java.time.Duration

data class ExactTimeGapStats(
    val average: Duration?,
    val includedCount: Int,
    val totalCount: Int,
) {
    init {
        require(includedCount >= 0) { "Included count must not be negative" }
        require(totalCount >= 0) { "Total count must not be negative" }
        require(includedCount <= totalCount) {
            "Included count cannot exceed total count"
        }
        // The average is null exactly when nothing was included, so includedCount 0 needs null and
        // includedCount 3 needs a value.
        require((includedCount == 0) == (average == null)) {
            "Average must be present exactly when one or more durations are included"
        }
        // A present average must be positive and within the custom duration limit.
        average?.let { value ->
            require(
                !value.isZero &&
                    !value.isNegative &&
                    value <= EntryValidationPolicy.MAX_CUSTOM_DURATION,
            ) {
                "Average must be a positive duration no greater than the custom duration limit"
            }
        }
    }
}
