/*
 * Groups the four cloud analysis providers so one factory call can hand all of them to callers
 * together.
 */
package com.meldelia.app.data.firebase

import com.meldelia.app.core.analysis.commonoccurrence.SemanticClassifier
import com.meldelia.app.core.analysis.deepscan.DeepScanProvider
import com.meldelia.app.core.analysis.semantic.SemanticAnalysisProvider
import com.meldelia.app.core.analysis.spotlight.DataSpotlightProvider

data class CloudAnalysisProviders(
    val semanticClassifier: SemanticClassifier,
    val semanticAnalysisProvider: SemanticAnalysisProvider,
    val dataSpotlightProvider: DataSpotlightProvider,
    val deepScanProvider: DeepScanProvider,
)
