/*
 * Pairs a SynchronicitySource with an optional custom source string, which may be null but never
 * blank.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import com.meldelia.app.core.model.SynchronicitySource

data class SourceContext(
    val source: SynchronicitySource,
    val customSource: String? = null
) {
    init {
        require(customSource == null || customSource.isNotBlank()) { "Custom source must not be blank" }
    }
}
