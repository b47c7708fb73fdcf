/*
 * Holds an optional deep scan dialog and an optional message, both null by default.
 */
package com.meldelia.app.feature.home

import com.meldelia.app.feature.analysis.DeepScanDialog

internal data class DeepScanPresentation(
    val dialog: DeepScanDialog? = null,
    val message: HomeDeepScanMessage? = null,
)
