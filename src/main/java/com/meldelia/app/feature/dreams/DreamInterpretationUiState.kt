/*
 * Immutable screen state for dream interpretation: loading and save flags, AI revisions with the
 * active and saved ids, user notes, comparison candidates and an association being edited. The
 * getters below derive everything from activeRevisionId and are recomputed on every access.
 */
package com.meldelia.app.feature.dreams

import com.meldelia.app.core.analysis.dreams.DreamAiRevision
import com.meldelia.app.core.analysis.dreams.DreamComparisonCandidate
import com.meldelia.app.core.analysis.dreams.DreamComparisonCount
import com.meldelia.app.core.analysis.dreams.DreamPersonalAssociation
import com.meldelia.app.core.analysis.dreams.DreamReflectionContext
import com.meldelia.app.core.analysis.dreams.DreamUserNotes
import com.meldelia.app.core.analysis.dreams.localDreamComparisonCounts

data class DreamInterpretationUiState(
    val isLoading: Boolean = false,
    val loadError: Boolean = false,
    val revisions: List<DreamAiRevision> = emptyList(),
    val activeRevisionId: String? = null,
    val savedRevisionIds: Set<String> = emptySet(),
    val notes: DreamUserNotes = DreamUserNotes(),
    val candidates: List<DreamComparisonCandidate> = emptyList(),
    val associations: List<DreamPersonalAssociation> = emptyList(),
    val associationsError: Boolean = false,
    val associationId: String? = null,
    val associationSubject: String = "",
    val associationText: String = "",
    val isSaving: Boolean = false,
    val saveError: DreamSaveError? = null,
    val analysisSaved: Boolean = false,
    val takeawaySaved: Boolean = false,
) {
    /**
     * Null when activeRevisionId is null or matches no revision; with duplicate ids the first one
     * wins.
     */
    val activeRevision: DreamAiRevision?
        get() = revisions.firstOrNull { it.id == activeRevisionId }

    /**
     * A per-revision reflection whose analysisId equals the active id takes precedence over the
     * legacy one.
     */
    val activeReflection: DreamReflectionContext?
        get() {
            notes.reflections
                .firstOrNull { it.analysisId == activeRevisionId }
                ?.reflection
                ?.let { return it }
            // The single legacy reflection only applies when no per-revision reflections exist,
            // the active revision is saved and its question matches the active revision's question.
            val legacy = notes.reflection ?: return null
            if (notes.reflections.isNotEmpty() || activeRevisionId !in savedRevisionIds) {
                return null
            }
            // Uses result.reflectionQuestion when set, otherwise the first of reflectionQuestions.
            // For example, if reflectionQuestion is null and reflectionQuestions is ["A", "B"],
            // then "A" is compared.
            val activeQuestion = activeRevision
                ?.result
                ?.takeIf { it?.reflectionQuestion != null }
                ?.reflectionQuestion
                ?: activeRevision?.result?.reflectionQuestions?.firstOrNull()
            return legacy.takeIf { it.question == activeQuestion }
        }

    /**
     * With no active revision, the approved-dreams list is empty, so the counts come from an empty
     * input.
     */
    val comparisonCounts: List<DreamComparisonCount>
        get() = localDreamComparisonCounts(activeRevision?.request?.approvedDreams.orEmpty())
}
