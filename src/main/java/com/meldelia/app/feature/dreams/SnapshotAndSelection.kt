package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamSnapshot

/**
 * Pairs a snapshot with the current selection so one observer sees both.
 */
private class SnapshotAndSelection : suspend (DreamSnapshot, String?) -> Pair<DreamSnapshot, String?> {
    override suspend fun invoke(snapshot: DreamSnapshot, selected: String?): Pair<DreamSnapshot, String?> = snapshot to selected
}
