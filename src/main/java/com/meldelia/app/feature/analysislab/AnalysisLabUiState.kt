/*
 * Models the screen as loading, error or content, where content carries the Deep Scan product,
 * counts, action state and optional price, dialog and message.
 */
package com.meldelia.app.feature.analysislab

import com.meldelia.app.core.billing.AnalysisProductCatalog
import com.meldelia.app.core.billing.AnalysisProductDefinition
import com.meldelia.app.feature.analysis.DeepScanActionState
import com.meldelia.app.feature.analysis.DeepScanDialog

sealed interface AnalysisLabUiState {
    data object Loading : AnalysisLabUiState

    data object Error : AnalysisLabUiState

    data class Content(
        val product: AnalysisProductDefinition,
        val entryCount: Int,
        val availableScanCount: Int,
        val action: DeepScanActionState,
        val formattedPrice: String? = null,
        val dialog: DeepScanDialog? = null,
        val message: AnalysisLabMessage? = null,
    ) : AnalysisLabUiState {
        /**
         * Building Content with a product not equal to AnalysisProductCatalog.deepScan throws
         * IllegalArgumentException, so callers must pass exactly that catalog entry.
         */
        init {
            require(product == AnalysisProductCatalog.deepScan) { "Analysis Lab exposes only the implemented individual Deep Scan" }
        }
    }
}
