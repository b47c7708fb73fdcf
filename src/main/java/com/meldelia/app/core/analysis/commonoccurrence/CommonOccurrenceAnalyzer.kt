package com.meldelia.app.core.analysis.commonoccurrence

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource

/**
 * Null when customSource is null; otherwise the label is filed under SynchronicitySource.Other.
 */
internal fun SynchronicityEntry.witnessContext(): SourceContext? = customSource?.let {
    SourceContext(
        source = SynchronicitySource.Other,
        customLabel = it
    )
}
