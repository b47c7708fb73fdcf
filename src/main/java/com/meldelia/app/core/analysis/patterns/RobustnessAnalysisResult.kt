/*
 * Represents a robustness check as either a reason it could not be evaluated or the evaluated lift
 * metrics. Callers build Evaluated through its public constructor, which derives the tested
 * confounder keys from the adjustment details. That constructor wraps both lists with
 * ownedImmutableList and passes the marker to reach the private constructor. The init block then
 * validates the metrics and the consistency between the lists before the value exists.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList

sealed interface RobustnessAnalysisResult {
    data class NotEvaluable(
        val reason: RobustnessNotEvaluableReason,
    ) : RobustnessAnalysisResult

    @ConsistentCopyVisibility
    data class Evaluated private constructor(
        val rawLift: Double,
        val adjustedLift: Double,
        val robustness: Double,
        val testedConfounders: List<String>,
        val dominantConfounder: String,
        val factorDetails: List<ConfounderAdjustmentDetail>,
        private val immutableMarker: RobustnessImmutableMarker,
    ) : RobustnessAnalysisResult {
        /**
         * Renames retention to robustness and dominantFactorKey to dominantConfounder, so
         * testedConfounders always lists the details' factor keys in the same order.
         */
        constructor(
            rawLift: Double,
            adjustedLift: Double,
            retention: Double,
            dominantFactorKey: String,
            confounders: List<ConfounderAdjustmentDetail>,
        ) : this(
            rawLift = rawLift,
            adjustedLift = adjustedLift,
            robustness = retention,
            testedConfounders = ownedImmutableList(confounders.map(ConfounderAdjustmentDetail::factorKey)),
            dominantConfounder = dominantFactorKey,
            factorDetails = ownedImmutableList(confounders),
            immutableMarker = RobustnessImmutableMarker,
        )

        init {
            // Only positive associations qualify, so a raw lift of exactly 1.0 is rejected.
            require(rawLift.isFinite() && rawLift > 1.0) {
                "Raw lift must describe a finite positive association"
            }
            require(adjustedLift.isFinite() && adjustedLift >= 0.0) {
                "Adjusted lift must be finite and nonnegative"
            }
            require(robustness.isFinite() && robustness in 0.0..1.0) {
                "Robustness must be finite and within 0 through 1"
            }
            require(factorDetails.isNotEmpty()) {
                "Evaluated robustness requires factor details"
            }
            // Because the tested keys come one-to-one from factorDetails, this also rejects two
            // details with the same factor key.
            require(testedConfounders.distinct().size == testedConfounders.size) {
                "Tested confounders must be unique"
            }
            require(dominantConfounder in testedConfounders) {
                "Dominant confounder must be tested"
            }
            // The previous check ensures a detail with this key exists, so first does not throw
            // here.
            val dominant = factorDetails.first { it.factorKey == dominantConfounder }
            // Uses exact double equality, so the overall figures must be the dominant detail's
            // values themselves. For example, a dominant retention of 0.72 requires a robustness
            // of exactly 0.72.
            require(adjustedLift == dominant.adjustedLift && robustness == dominant.retention) {
                "Overall metrics must match the dominant confounder"
            }
        }
    }
}
