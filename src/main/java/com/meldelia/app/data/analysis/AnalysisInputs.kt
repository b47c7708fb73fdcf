/*
 * Bundles synchronicity entries, observed discovery checkpoints and candidate weights into one
 * immutable value, whose data-class equality compares all three fields.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.analysis.commonoccurrence.CommonOccurrenceCandidateWeights
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.data.local.entity.AnalysisDiscoveryCheckpointEntity

internal data class AnalysisInputs(
    val entries: List<SynchronicityEntry>,
    val observedCheckpoints: List<AnalysisDiscoveryCheckpointEntity>,
    val candidateWeights: CommonOccurrenceCandidateWeights
)
