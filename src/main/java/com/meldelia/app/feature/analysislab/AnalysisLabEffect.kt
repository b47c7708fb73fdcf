/*
 * One-off events handled outside screen state: launching a purchase of a product, or opening a
 * report.
 */
package com.meldelia.app.feature.analysislab

sealed interface AnalysisLabEffect {
    data class LaunchPurchase(val productId: String) : AnalysisLabEffect

    data class OpenReport(val reportId: String) : AnalysisLabEffect
}
