/*
 * Pairs an optional Deep Scan dialog with an optional message, each defaulting to null.
 */
package com.meldelia.app.feature.analysislab

import com.meldelia.app.feature.analysis.DeepScanDialog

internal data class AnalysisLabPresentation(
    val dialog: DeepScanDialog? = null,
    val message: AnalysisLabMessage? = null,
)
