/*
 * Two size constants and a helper that lists, per feature, the approved entries sharing it;
 * JvmName fixes the Java class name.
 */
@file:JvmName("DreamInterpretationJournalKt")

package com.meldelia.app.core.analysis.dreams

const val DREAM_USER_TEXT_LIMIT: Int = 2_000

const val DREAM_ASSOCIATION_LIMIT: Int = 500

/**
 * Features come in enum order, with each entry id kept once; features no candidate shares are
 * dropped.
 */
fun localDreamComparisonCounts(approved: List<DreamComparisonCandidate>): List<DreamComparisonCount> =
    DreamFeature.entries.mapNotNull { feature ->
        approved
            .filter { candidate -> candidate.sharedPassages.any { passage -> passage.feature == feature } }
            .map { it.entryId }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.let { ids -> DreamComparisonCount(feature, ids) }
    }
