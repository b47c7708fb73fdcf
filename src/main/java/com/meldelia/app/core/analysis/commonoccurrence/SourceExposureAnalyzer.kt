/*
 * Scores how often an entry's normalized custom-source identity recurs among other history
 * entries. analyze scores one entry against the history with its own ID removed. analyzeAll scores
 * every entry in one pass, counting each identity over the whole list and then subtracting the
 * entry itself. Both hand their counts to score, which yields Unavailable when a missing identity
 * or too little history leaves no basis.
 */
package com.meldelia.app.core.analysis.commonoccurrence

class SourceExposureAnalyzer(
    private val config: CommonOccurrenceConfig = CommonOccurrenceConfig.Production
) {
    fun analyze(
        currentEntryId: String,
        source: SourceContext,
        history: List<ObservedSource>
    ): ComponentScore {
        require(currentEntryId.isNotBlank()) { "Current entry ID must not be blank" }
        val identity = normalizedWitnessIdentity(source.customSource) ?: return ComponentScore.Unavailable
        // Removes the current entry so it is not counted as its own match; every item with that ID
        // is dropped.
        val prior = history.filterNot { it.entryId == currentEntryId }
        if (prior.size < config.minimumSourceHistoryEntries) return ComponentScore.Unavailable
        val frequency = prior.count {
            normalizedWitnessIdentity(it.source.customSource) == identity
        }
        return score(prior.size, frequency)
    }

    fun analyzeAll(history: List<ObservedSource>): Map<String, ComponentScore> {
        require(history.map { it.entryId }.distinct().size == history.size) {
            "Observed source entry IDs must be unique"
        }
        val identities = history.associate { source ->
            source.entryId to normalizedWitnessIdentity(source.source.customSource)
        }
        val frequencies = identities.values.filterNotNull().groupingBy { it }.eachCount()
        return identities.mapValues { (_, identity) ->
            if (identity == null) ComponentScore.Unavailable
            else score(history.size - 1, frequencies.getValue(identity) - 1)
        }
    }

    private fun score(priorEntryCount: Int, matchingPriorCount: Int): ComponentScore {
        if (priorEntryCount < config.minimumSourceHistoryEntries) {
            return ComponentScore.Unavailable
        }
        // The share is divided by the saturation share and capped at 1.0, so any share at or above
        // it scores 1.0; confidence is always 1.0.
        val observedShare = matchingPriorCount.toDouble() / priorEntryCount
        return ComponentScore(
            (observedShare / config.sourceExposureSaturationShare).coerceAtMost(1.0),
            1.0
        )
    }
}
