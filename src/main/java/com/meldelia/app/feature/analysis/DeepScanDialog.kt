/*
 * Dialog cases: a purchase with a formatted price, or a start with an optional report id.
 */
package com.meldelia.app.feature.analysis

sealed interface DeepScanDialog {
    data class Purchase(val formattedPrice: String) : DeepScanDialog
    data class Start(val reportId: String?) : DeepScanDialog
}
