/*
 * Drives the dream patterns screen through one state flow that every method changes with atomic
 * updates. A collector combines the repository snapshot with the selected entry id kept in
 * SavedStateHandle. Each emission re-resolves the selection, cancels AI work whose source or
 * approved context went stale, computes prior-dream candidates and similar dreams, and reloads the
 * interpretation journal when the entry changes. An AI run goes through preparing a preview,
 * letting the owner adjust it, and confirming it; a generation counter discards late results, and
 * each success adds an unsaved revision. Journal and association collectors merge stored data with
 * local edits, and every write goes through saveUserChange, whose saving flag blocks further edits
 * until it finishes.
 */
package com.meldelia.app.feature.dreams

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.analysis.dreams.DreamAiAnalysisProvider
import com.meldelia.app.core.analysis.dreams.DreamAiFailure
import com.meldelia.app.core.analysis.dreams.DreamAiOutcome
import com.meldelia.app.core.analysis.dreams.DreamAiRequest
import com.meldelia.app.core.analysis.dreams.DreamAiRevision
import com.meldelia.app.core.analysis.dreams.DreamAnalysisEngine
import com.meldelia.app.core.analysis.dreams.DreamAnalysisRepository
import com.meldelia.app.core.analysis.dreams.DreamContentChangedException
import com.meldelia.app.core.analysis.dreams.DreamDecision
import com.meldelia.app.core.analysis.dreams.DreamFeature
import com.meldelia.app.core.analysis.dreams.DreamInterpretationFeedback
import com.meldelia.app.core.analysis.dreams.DreamInterpretationJournal
import com.meldelia.app.core.analysis.dreams.DreamInterpretationRepository
import com.meldelia.app.core.analysis.dreams.DreamPersonalAssociation
import com.meldelia.app.core.analysis.dreams.DreamPriorDreamSelector
import com.meldelia.app.core.analysis.dreams.DreamReflectionContext
import com.meldelia.app.core.analysis.dreams.DreamSavedReflection
import com.meldelia.app.core.analysis.dreams.DreamSnapshot
import com.meldelia.app.core.analysis.dreams.DreamUserNotes
import com.meldelia.app.data.dreams.DreamAiRequestFactory
import com.meldelia.app.data.repository.StorageException
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the dream patterns screen: the observed dream snapshot, the selected dream, the AI analysis
 * preview and run, and the interpretation journal of the selected dream.
 */
class DreamPatternsViewModel(
    private val dreamRepository: DreamAnalysisRepository,
    private val analysisEngine: DreamAnalysisEngine,
    private val savedStateHandle: SavedStateHandle = SavedStateHandle(),
    private val aiAnalysisProvider: DreamAiAnalysisProvider = UnavailableDreamAiAnalysisProvider,
    private val interpretationRepository: DreamInterpretationRepository? = null,
    private val clock: Clock = Clock.systemUTC(),
) : ViewModel() {

    /**
     * Builds the outbound request from a dream entry. When it returns null, aiSourceFor yields no
     * source and no preview can be prepared.
     */
    private val aiRequestFactory = DreamAiRequestFactory()
    private val priorSelector = DreamPriorDreamSelector()
    /**
     * Single source of truth for the screen. Coroutines and UI calls both write it only through
     * update, so concurrent changes compose instead of overwriting each other.
     */
    private val _uiState = MutableStateFlow(DreamPatternsUiState())
    val uiState: StateFlow<DreamPatternsUiState> = _uiState.asStateFlow()

    /**
     * The one running snapshot-and-selection collector. observe cancels it before starting a
     * replacement, so retries never leave two collectors writing state.
     */
    private var observation: Job? = null
    /**
     * The running provider call, if any. cancelAiAnalysis cancels it.
     */
    private var aiJob: Job? = null

    // Entry id and full request that the current preview was prepared from.
    private var aiSource: Pair<String, DreamAiRequest>? = null
    // Request of the most recently confirmed analysis.
    private var activeRequest: DreamAiRequest? = null
    // Set for the one next confirmed request when a journal's Refine action opened the flow.
    private var pendingRefinedFrom: String? = null
    /**
     * Incremented by every confirm and every cancel. A launched analysis writes state only while
     * its captured value still equals this one. For example, confirm sets it to 1 and a cancel
     * makes it 2, so run 1's late result and its finally block are both ignored.
     */
    private var aiGeneration = 0
    /**
     * Entry whose journal is currently loaded or observed. observe reloads only when the selection
     * differs from it, and discardUnsavedRevisionsForChangedDream acts only when they match.
     */
    private var journalEntryId: String? = null
    /**
     * Last journal the repository emitted for journalEntryId. It is the common base of the
     * three-way note merge and is reset when the entry changes, so another entry's notes never
     * serve as the base.
     */
    private var lastSavedJournal: DreamInterpretationJournal? = null

    /**
     * Collector of the owner's personal associations. It is independent of the selected dream.
     */
    private var associationsJob: Job? = null

    /**
     * Collector of the selected entry's journal. It is replaced on each loadJournal call.
     */
    private var journalJob: Job? = null

    /**
     * Both collectors start at construction. The association list does not depend on the
     * selection, so it is observed only once here or after RetryAssociations.
     */
    init {
        observe()
        observeAssociations()
    }

    /**
     * Restarts observation after a load failure. observe cancels the old collector first.
     */
    fun retry() {
        _uiState.update { it.copy(isLoading = true, loadError = false) }
        observe()
    }

    /**
     * Ignored while a decision or an interpretation save is in flight, so a save result cannot
     * land on a different entry's state.
     */
    fun selectDream(entryId: String?) {
        if (_uiState.value.isSaving || _uiState.value.interpretation.isSaving) return
        val sameEntry = entryId == _uiState.value.selectedEntryId
        // A preview or run belongs to the previous entry, so switching cancels it. Reselecting the
        // same entry keeps both the preview and the shown result.
        if (!sameEntry) cancelAiAnalysis()
        // Writing here re-emits the combined flow in observe, which reloads the journal and the
        // similar dreams for the new entry.
        savedStateHandle[SELECTED_ENTRY] = entryId
        // For a new entry, aiResult is cleared here and later refilled by loadJournal from that
        // entry's active revision.
        _uiState.update {
            it.copy(selectedEntryId = entryId, saveError = null, aiResult = if (sameEntry) it.aiResult else null)
        }
    }

    /**
     * Prepares a local outbound-data preview from the currently observed source without launching
     * a request.
     */
    fun prepareAiAnalysis() {
        prepareAiAnalysis(refine = false)
    }

    /**
     * Does nothing while the snapshot or journal is loading or failed, while an analysis is
     * running, or while the journal is saving. Starting a preview in those states would build it
     * from incomplete or moving state.
     */
    private fun prepareAiAnalysis(refine: Boolean) {
        val current = _uiState.value
        if (current.isLoading || current.loadError || current.isAnalyzingAi || current.interpretation.isLoading || current.interpretation.loadError || current.interpretation.isSaving) return
        // No source exists when nothing is selected, when the entry is missing from the snapshot,
        // or when the factory returns null for it.
        val source = aiSourceFor(current.snapshot, current.selectedEntryId) ?: return
        // The saved answer counts only when it belongs to the question currently shown.
        val reflection = current.aiResult
            ?.let { it.reflectionQuestion ?: it.reflectionQuestions?.firstOrNull() }
            ?.let { question ->
                current.interpretation.activeReflection?.takeIf {
                    it.question == question && it.answer.isNotBlank()
                }
            }
        // Refinement cannot fall back to a fresh interpretation if its context disappeared.
        if (refine && (reflection == null || current.interpretation.activeRevisionId == null)) return
        // Holds the active revision id only for a refinement. A plain preview clears any
        // refinement left pending from an earlier one.
        pendingRefinedFrom = current.interpretation.activeRevisionId.takeIf { refine }
        // Remembered so that confirm and observe can compare it with a freshly built source and
        // detect that the entry changed.
        aiSource = source
        // The waking reflection stays out of the preview until the owner opts in.
        _uiState.update {
            // The question and answer pair is sent only when refining. The waking reflection
            // always starts excluded.
            it.copy(
                aiPreview = source.second.copy(
                    reflection = if (refine) reflection else null,
                    wakingReflection = null,
                ),
                aiIncludeReflection = false,
                aiCanIncludeReflection = source.second.wakingReflection != null,
                aiFailure = null,
            )
        }
    }

    /** Toggles whether the waking reflection is included in the previewed request. */
    fun setAiIncludeReflection(include: Boolean) {
        // Without an open preview and its source there is nothing to toggle.
        if (_uiState.value.aiPreview == null) return
        val source = aiSource ?: return
        // A request to include is coerced to false when the source has no waking reflection, so
        // the flag never claims a value that is absent.
        val include = include && source.second.wakingReflection != null
        _uiState.update {
            it.copy(
                aiPreview = it.aiPreview?.copy(
                    wakingReflection = if (include) source.second.wakingReflection else null,
                ),
                aiIncludeReflection = include,
            )
        }
    }

    /**
     * Only hides the preview. aiSource and pendingRefinedFrom stay set until the next prepare or
     * cancel replaces them.
     */
    fun dismissAiPreview() {
        _uiState.update { it.copy(aiPreview = null, aiIncludeReflection = false) }
    }

    /**
     * Sends exactly the previewed request, including any approvals the owner made, after checking
     * that nothing it relies on has changed.
     */
    fun confirmAiAnalysis() {
        val current = _uiState.value
        val request = current.aiPreview ?: return
        if (current.isAnalyzingAi || current.isLoading || current.loadError) return
        // The pair comparison covers the entry id and the whole rebuilt request, so any change to
        // the entry's content invalidates the preview. Approved dreams and associations must also
        // still be present in the current lists.
        if (aiSource != aiSourceFor(current.snapshot, current.selectedEntryId) || !contextStillApproved(request)) {
            // The source or the approved context changed since the preview was prepared.
            cancelAiAnalysis()
            return
        }
        val generation = ++aiGeneration
        // Captured before launching, because a later cancel or prepare may clear or overwrite
        // pendingRefinedFrom while the call runs.
        val refinedFrom = pendingRefinedFrom
        // Lets observe and observeAssociations detect stale context while the request is in
        // flight, after the preview has been cleared.
        activeRequest = request
        _uiState.update { it.copy(aiPreview = null, isAnalyzingAi = true, aiFailure = null) }
        aiJob = viewModelScope.launch {
            try {
                val outcome = aiAnalysisProvider.analyze(request)
                // A cancel or a newer confirm happened during the call, so this outcome no longer
                // belongs on screen.
                if (generation != aiGeneration) return@launch
                _uiState.update {
                    when (outcome) {
                        is DreamAiOutcome.Success -> {
                            val revision = DreamAiRevision(
                                id = UUID.randomUUID().toString(),
                                request = request,
                                result = outcome.result,
                                generatedAtEpochMillis = maxOf(
                                    clock.millis(),
                                    (it.interpretation.revisions.maxOfOrNull { revision -> revision.generatedAtEpochMillis } ?: -1L) + 1,
                                ),
                                refinedFromId = refinedFrom,
                            )
                            // The new revision becomes active and marks the analysis as unsaved.
                            // It lives only in memory until SaveAnalysis persists it.
                            it.copy(
                                aiResult = outcome.result,
                                interpretation = it.interpretation.copy(
                                    revisions = it.interpretation.revisions + revision,
                                    activeRevisionId = revision.id,
                                    saveError = null,
                                    analysisSaved = false,
                                ),
                            )
                        }

                        is DreamAiOutcome.Failure -> it.copy(aiFailure = outcome.reason)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a cancelled run ends quietly instead of being
                // reported as a service failure.
                throw cancelled
            } catch (_: Exception) {
                // Any other exception is shown as a service failure, but only if this run is still
                // current.
                if (generation == aiGeneration) {
                    _uiState.update { it.copy(aiFailure = DreamAiFailure.Service) }
                }
            } finally {
                // Clears the spinner only for the current run. A cancel has already cleared it,
                // and a newer run owns the flag.
                if (generation == aiGeneration) _uiState.update { it.copy(isAnalyzingAi = false) }
            }
        }
    }

    /** Cancels a running analysis and drops the prepared source and preview. */
    fun cancelAiAnalysis() {
        // The increment comes first, so the cancelled coroutine's finally block and any late
        // result see a different generation and write nothing.
        aiGeneration++
        aiJob?.cancel()
        aiJob = null
        aiSource = null
        activeRequest = null
        pendingRefinedFrom = null
        // The shown result falls back to the active revision's result, or to null when there is
        // none.
        _uiState.update {
            it.copy(
                aiPreview = null,
                aiIncludeReflection = false,
                aiCanIncludeReflection = false,
                isAnalyzingAi = false,
                aiResult = it.interpretation.activeRevision?.result,
                aiFailure = null,
            )
        }
    }

    /**
     * Builds the request with the reflection included, so the pair also reflects whether a waking
     * reflection exists. It returns null when the entry is missing from the snapshot or the
     * factory cannot build a request.
     */
    private fun aiSourceFor(snapshot: DreamSnapshot?, entryId: String?): Pair<String, DreamAiRequest>? =
        snapshot
            ?.dreams
            ?.firstOrNull { it.entry.id == entryId }
            ?.entry
            ?.let { entry ->
            aiRequestFactory.create(entry, includeReflection = true)
                ?.let { entry.id to it }
            }

    /**
     * Writes the decision for the selected dream together with the dream's contentFingerprint. A
     * DreamContentChangedException maps to ContentChanged and a StorageException maps to Storage.
     * isSaving is cleared in every case, including when another exception escapes.
     */
    fun setDecision(feature: DreamFeature, decision: DreamDecision?) {
        val current = _uiState.value
        if (current.isSaving || current.isLoading || current.loadError) return
        val dream = current.snapshot?.dreams?.firstOrNull { it.entry.id == current.selectedEntryId } ?: return
        _uiState.update { it.copy(isSaving = true, saveError = null) }
        viewModelScope.launch {
            try {
                dreamRepository.setDecision(dream.entry.id, dream.contentFingerprint, feature, decision)
            } catch (_: DreamContentChangedException) {
                _uiState.update { it.copy(saveError = DreamSaveError.ContentChanged) }
            } catch (_: StorageException) {
                _uiState.update { it.copy(saveError = DreamSaveError.Storage) }
            } finally {
                _uiState.update { it.copy(isSaving = false) }
            }
        }
    }

    private fun observe() {
        observation?.cancel()
        observation = viewModelScope.launch {
            try {
                // Emits whenever either the snapshot or the saved selection changes. collectLatest
                // cancels handling of an older emission when a newer one arrives.
                combine(
                    dreamRepository.observeSnapshot(),
                    savedStateHandle.getStateFlow<String?>(SELECTED_ENTRY, null),
                ) { snapshot, entryId -> snapshot to entryId }
                    .collectLatest { (snapshot, selected) ->
                        // A selection missing from the snapshot resolves to null and is written
                        // back, so saved state forgets an entry that no longer exists.
                        val entryId = selected?.takeIf { snapshot.dreams.any { it.entry.id == selected } }
                        // Writing the corrected value back re-emits the combined flow. The
                        // selection then matches, so the write does not repeat.
                        if (selected != entryId) savedStateHandle[SELECTED_ENTRY] = entryId
                        // A reload may replace the dream that the prepared preview was built from.
                        if (aiSource != null && aiSource != aiSourceFor(snapshot, entryId)) {
                            // Also runs when the source disappears entirely, because aiSourceFor
                            // then returns null, which differs from the stored source.
                            cancelAiAnalysis()
                        }
                        discardUnsavedRevisionsForChangedDream(snapshot, entryId)
                        // Candidates are the prior dreams that may be approved into a request.
                        // With no selection the list is empty.
                        val candidates = entryId?.let { priorSelector.select(snapshot, it) }.orEmpty()
                        // A request that used a dream that is no longer a candidate is stale.
                        if ((_uiState.value.aiPreview ?: activeRequest)?.approvedDreams?.any { it !in candidates } == true) {
                            cancelAiAnalysis()
                        }
                        val similarDreams = entryId?.let { analysisEngine.similarDreams(snapshot, it) }.orEmpty()
                        _uiState.update {
                            it.copy(
                                snapshot = snapshot,
                                isLoading = false,
                                loadError = false,
                                selectedEntryId = entryId,
                                similarDreams = similarDreams,
                                interpretation = it.interpretation.copy(candidates = candidates),
                            )
                        }
                        // Must follow the snapshot update, because loadJournal reads candidates
                        // from _uiState.value.snapshot. The journal reloads only when the entry
                        // changes.
                        if (journalEntryId != entryId) loadJournal(entryId)
                    }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: StorageException) {
                // A storage failure ends the collector. AI work is cancelled and loadError is set
                // until retry starts a new collector.
                cancelAiAnalysis()
                _uiState.update {
                    it.copy(isLoading = false, loadError = true, similarDreams = emptyList())
                }
            }
        }
    }

    /**
     * Every action is ignored while an interpretation save is in flight, so edits cannot change
     * notes that a save is still writing.
     */
    fun interpretationAction(action: DreamInterpretationAction) {
        val current = _uiState.value
        if (current.interpretation.isSaving) return
        when (action) {
            // Refine requires an answered reflection and an active revision; prepareAiAnalysis
            // returns without change otherwise.
            DreamInterpretationAction.Refine -> prepareAiAnalysis(refine = true)
            DreamInterpretationAction.SaveAnalysis -> saveInterpretation()
            DreamInterpretationAction.SaveTakeaway -> saveTakeaway()
            // Reloads the same entry, so local edits carry over instead of being reset.
            DreamInterpretationAction.RetryLoad -> loadJournal(current.selectedEntryId)
            DreamInterpretationAction.RetryAssociations -> observeAssociations()
            is DreamInterpretationAction.Answer -> {
                // The question is the single reflectionQuestion or, failing that, the first of
                // reflectionQuestions. Without a result there is nothing to answer.
                val question = current.aiResult
                    ?.let { it.reflectionQuestion ?: it.reflectionQuestions?.firstOrNull() }
                    ?: return
                // Input over 2,000 code points is dropped whole, and the state keeps its previous
                // value.
                if (!action.value.bounded(2_000)) return
                updateInterpretation {
                    val answer = DreamReflectionContext(question = question, answer = action.value)
                    val revisionId = it.activeRevisionId
                    // Keeps at most one saved reflection per revision by replacing the active
                    // revision's entry. With no active revision only the current reflection is
                    // set.
                    val reflections = it.notes.reflections.filterNot { saved ->
                        saved.analysisId == revisionId
                    } + listOfNotNull(
                        revisionId?.let { id -> DreamSavedReflection(id, answer) },
                    )
                    it.copy(
                        notes = it.notes.copy(reflection = answer, reflections = reflections),
                        analysisSaved = false,
                    )
                }
            }

            is DreamInterpretationAction.Takeaway -> {
                // Same 2,000 code point limit as answers. Editing the takeaway clears
                // takeawaySaved.
                if (!action.value.bounded(2_000)) return
                updateInterpretation {
                    it.copy(notes = it.notes.copy(takeaway = action.value), takeawaySaved = false)
                }
            }

            is DreamInterpretationAction.Fit -> updateFeedback(action.index) { it.copy(fit = action.fit) }
            is DreamInterpretationAction.Correction -> {
                // Over-limit corrections are dropped without any change.
                if (action.value.bounded(2_000)) updateFeedback(action.index) { it.copy(correction = action.value) }
            }

            is DreamInterpretationAction.SelectRevision -> {
                // Switching revisions is refused while a request is previewed or running.
                if (current.isAnalyzingAi || current.aiPreview != null) return
                // An unknown id is ignored.
                val revision = current.interpretation.revisions.firstOrNull { it.id == action.id } ?: return
                _uiState.update { state ->
                    state.copy(
                        aiResult = revision.result,
                        interpretation = state.interpretation.copy(activeRevisionId = revision.id),
                    )
                }
            }

            is DreamInterpretationAction.ApproveDream -> {
                // Only current candidates can be approved. Removing before adding makes repeated
                // toggles idempotent, and sorting by ref keeps the order independent of toggle
                // order. Without a preview nothing changes.
                val candidate = current.interpretation.candidates.firstOrNull { it.ref == action.ref } ?: return
                _uiState.update { state ->
                    state.copy(
                        aiPreview = state.aiPreview?.let { request ->
                            val approved = request.approvedDreams.filterNot { it.ref == action.ref } +
                                listOfNotNull(candidate.takeIf { action.approved })
                            request.copy(
                                approvedDreams = approved.sortedBy { it.ref },
                            )
                        },
                    )
                }
            }

            is DreamInterpretationAction.IncludeAssociation -> {
                // Adding a sixth association leaves the request unchanged. Removals always apply,
                // because they never raise the count.
                val association = current.interpretation.associations.firstOrNull { it.id == action.id } ?: return
                _uiState.update { state ->
                    state.copy(
                        aiPreview = state.aiPreview?.let { request ->
                            val approved = request.personalAssociations.filterNot { it.id == action.id } +
                                listOfNotNull(association.takeIf { action.include })
                            if (approved.size > 5) {
                                request
                            } else {
                                request.copy(personalAssociations = approved)
                            }
                        },
                    )
                }
            }

            is DreamInterpretationAction.EditAssociation -> {
                // Copies the association into the draft fields. The kept associationId makes
                // SaveAssociation overwrite that association instead of creating a new one.
                val association = current.interpretation.associations.firstOrNull { it.id == action.id } ?: return
                updateInterpretation {
                    it.copy(
                        associationId = association.id,
                        associationSubject = association.subject,
                        associationText = association.association,
                    )
                }
            }

            is DreamInterpretationAction.AssociationSubject -> {
                // Subject drafts are limited to 80 code points. Longer input is dropped.
                if (action.value.bounded(80)) updateInterpretation { it.copy(associationSubject = action.value) }
            }

            is DreamInterpretationAction.AssociationText -> {
                // Association text is limited to 500 code points.
                if (action.value.bounded(500)) updateInterpretation { it.copy(associationText = action.value) }
            }

            is DreamInterpretationAction.DeleteAssociation -> {
                // Runs as a save, so isSaving blocks other actions until the repository call
                // finishes.
                saveUserChange { interpretationRepository?.deleteAssociation(action.id) }
            }

            DreamInterpretationAction.SaveAssociation -> {
                val draft = current.interpretation
                // Both the subject and the text must contain non-whitespace characters.
                if (draft.associationSubject.isBlank() || draft.associationText.isBlank()) return
                saveUserChange {
                    interpretationRepository?.saveAssociation(
                        DreamPersonalAssociation(
                            id = draft.associationId ?: UUID.randomUUID().toString(),
                            subject = draft.associationSubject,
                            association = draft.associationText,
                        ),
                    )
                    // The draft is cleared only after the save call returns without throwing. A
                    // failed save keeps the draft so it can be retried.
                    updateInterpretation {
                        it.copy(associationId = null, associationSubject = "", associationText = "")
                    }
                }
            }

            DreamInterpretationAction.CancelAssociationEdit ->
                updateInterpretation { it.copy(associationId = null, associationSubject = "", associationText = "") }
        }
    }

    /**
     * Edits feedback for one theme of the active revision. It finds the existing entry for that
     * revision and index, or starts an empty one, applies the change, and replaces the old entry.
     */
    private fun updateFeedback(
        index: Int,
        change: (DreamInterpretationFeedback) -> DreamInterpretationFeedback,
    ) {
        val revision = _uiState.value.interpretation.activeRevision ?: return
        // The index must be below the larger of the two theme list sizes. With 3 explained themes
        // and 5 themes, indexes 0 to 4 are accepted.
        if (index !in 0 until maxOf(revision.result.explainedThemes.size, revision.result.themes.size)) return
        updateInterpretation { state ->
            val current = state.notes.feedback.firstOrNull {
                it.analysisId == revision.id && it.themeIndex == index
            } ?: DreamInterpretationFeedback(revision.id, index)
            state.copy(
                notes = state.notes.copy(
                    feedback = state.notes.feedback.filterNot {
                        it.analysisId == revision.id && it.themeIndex == index
                    } + change(current),
                ),
                analysisSaved = false,
            )
        }
    }

    /**
     * Requires a selected entry, no running analysis, a loaded journal, and at least one revision.
     */
    private fun saveInterpretation() {
        val current = _uiState.value
        val entryId = current.selectedEntryId ?: return
            if (
                current.isAnalyzingAi ||
                current.interpretation.isLoading ||
                current.interpretation.loadError ||
                current.interpretation.revisions.isEmpty()
            ) {
                return
            }
        saveUserChange {
            // Sends only revisions not yet stored, together with all current notes.
            interpretationRepository?.saveAnalysis(
                entryId,
                current.interpretation.revisions.filterNot { it.id in current.interpretation.savedRevisionIds },
                current.interpretation.notes,
            )
            updateInterpretation {
                // Marks the revisions captured when the save started, not any added during the
                // save, so later revisions stay unsaved.
                it.copy(analysisSaved = true, savedRevisionIds = current.interpretation.revisions.map { revision -> revision.id }.toSet())
            }
        }
    }

    private fun saveTakeaway() {
        val current = _uiState.value
        val entryId = current.selectedEntryId ?: return
        if (current.interpretation.isLoading || current.interpretation.loadError) return
        saveUserChange {
            // Saves the takeaway text captured when the action ran.
            interpretationRepository?.saveTakeaway(entryId, current.interpretation.notes.takeaway)
            updateInterpretation { it.copy(takeawaySaved = true) }
        }
    }

    /**
     * Without a repository nothing runs and no saving flag is set. Inside the blocks, the safe
     * calls on interpretationRepository therefore always find it present.
     */
    private fun saveUserChange(block: suspend () -> Unit) {
        if (interpretationRepository == null) return
        updateInterpretation { it.copy(isSaving = true, saveError = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: DreamContentChangedException) {
                // ContentChanged is reported separately from all other failures, which map to
                // Storage.
                updateInterpretation { it.copy(saveError = DreamSaveError.ContentChanged) }
            } catch (_: Exception) {
                updateInterpretation { it.copy(saveError = DreamSaveError.Storage) }
            } finally {
                // Always releases the flag that blocks selectDream and interpretationAction.
                updateInterpretation { it.copy(isSaving = false) }
            }
        }
    }

    /**
     * A call for the same entry keeps the local interpretation and only restarts the collector. A
     * new entry starts a fresh state.
     */
    private fun loadJournal(entryId: String?) {
        val entryChanged = journalEntryId != entryId
        journalEntryId = entryId
        journalJob?.cancel()
        // The merge base belongs to the old entry, so it is dropped.
        if (entryChanged) lastSavedJournal = null
        updateInterpretation { previous ->
            val carried = if (entryChanged) {
                // Associations do not depend on the entry and carry over. Candidates are
                // recomputed from the snapshot that observe has just stored.
                DreamInterpretationUiState(
                    candidates = _uiState.value.snapshot
                        ?.let { loaded -> entryId?.let { priorSelector.select(loaded, it) } }
                        .orEmpty(),
                    associations = previous.associations,
                    associationsError = previous.associationsError,
                )
            } else {
                previous
            }
            // Shows loading only when a repository exists and an entry is selected; otherwise
            // nothing will load.
            carried.copy(isLoading = entryId != null && interpretationRepository != null, loadError = false)
        }
        val storage = interpretationRepository ?: return
        if (entryId == null) return
        journalJob = viewModelScope.launch {
            try {
                // Each emission merges the stored journal with local state. Collection lasts until
                // the entry changes or a failure occurs.
                storage.observeJournal(entryId).collect { journal ->
                    val saved = lastSavedJournal
                    lastSavedJournal = journal
                    val savedIds = journal.revisions.map { it.id }.toSet()
                    // Fields edited locally since the last observed journal keep their local values.
                    _uiState.update { state ->
                        val interpretation = state.interpretation
                        // Unsaved local revisions survive a refresh; oldest first, so the last is
                        // the newest.
                        val revisions = (journal.revisions + interpretation.revisions.filterNot { local -> local.id in savedIds || local.id in interpretation.savedRevisionIds })
                            .sortedBy { revision -> revision.generatedAtEpochMillis }
                        // Keeps the previously active revision if present, else the newest.
                        val active = revisions.firstOrNull { revision -> revision.id == interpretation.activeRevisionId } ?: revisions.lastOrNull()
                        // On the first emission there is no earlier journal, so local notes are
                        // their own base. Every field then takes the stored value unless it was
                        // edited afterwards.
                        val notes = mergeJournalNotes(
                            previous = saved?.notes ?: interpretation.notes,
                            local = interpretation.notes,
                            saved = journal.notes,
                        )
                        // analysisSaved requires every revision to be stored and all notes except
                        // the takeaway to equal the journal. takeawaySaved requires a non-empty
                        // takeaway equal to the stored one.
                        state.copy(
                            aiResult = active?.result,
                            interpretation = interpretation.copy(
                                isLoading = false,
                                loadError = false,
                                revisions = revisions,
                                activeRevisionId = active?.id,
                                savedRevisionIds = savedIds,
                                notes = notes,
                                analysisSaved = revisions.isNotEmpty() && revisions.all { revision -> revision.id in savedIds } &&
                                    notes.copy(takeaway = journal.notes.takeaway) == journal.notes,
                                takeawaySaved = notes.takeaway.isNotEmpty() && notes.takeaway == journal.notes.takeaway,
                            ),
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The collector ends. RetryLoad starts a new one for the same entry.
                updateInterpretation { it.copy(isLoading = false, loadError = true) }
            }
        }
    }

    /**
     * Acts only on the entry whose journal is loaded, after its content changed in the snapshot.
     */
    private fun discardUnsavedRevisionsForChangedDream(snapshot: DreamSnapshot, entryId: String?) {
        if (entryId == null || entryId != journalEntryId) return
        val dream = snapshot.dreams.firstOrNull { it.entry.id == entryId } ?: return
        // Without notes there is no narrative to compare against, so every revision is kept.
        val originalNarrative = dream.entry.notes ?: return
        val current = _uiState.value.interpretation
        // Keeps stored revisions and unsaved ones whose request narrative still equals the entry's
        // current notes.
        val salvaged = current.revisions.filter { revision ->
            revision.id in current.savedRevisionIds || revision.request.narrative == originalNarrative
        }
        // When nothing was dropped, the state stays untouched and no error is raised.
        if (salvaged.size == current.revisions.size) return
        val retainedIds = salvaged.map { it.id }.toSet()
        val active = salvaged.firstOrNull { it.id == current.activeRevisionId } ?: salvaged.lastOrNull()
        // Drops feedback and reflections tied to discarded revisions, shows the reflection saved
        // for the new active revision, and reports the content change.
        _uiState.update {
            it.copy(
                aiResult = active?.result,
                interpretation = it.interpretation.copy(
                    revisions = salvaged,
                    activeRevisionId = active?.id,
                    notes = it.interpretation.notes.copy(
                        reflection = it.interpretation.notes.reflections
                            .firstOrNull { reflection -> reflection.analysisId == active?.id }
                            ?.reflection,
                        feedback = it.interpretation.notes.feedback.filter { feedback ->
                            feedback.analysisId in retainedIds
                        },
                        reflections = it.interpretation.notes.reflections.filter { reflection ->
                            reflection.analysisId in retainedIds
                        },
                    ),
                    saveError = DreamSaveError.ContentChanged,
                    analysisSaved = false,
                ),
            )
        }
    }

    /**
     * Uses equality, so an association edited since approval no longer counts as approved.
     */
    private fun contextStillApproved(request: DreamAiRequest): Boolean {
        val interpretation = _uiState.value.interpretation
        return request.approvedDreams.all { it in interpretation.candidates } &&
            request.personalAssociations.all { it in interpretation.associations }
    }

    /**
     * Without a repository nothing is observed, and the association list stays empty.
     */
    private fun observeAssociations() {
        val storage = interpretationRepository ?: return
        associationsJob?.cancel()
        associationsJob = viewModelScope.launch {
            try {
                storage.observeAssociations().collect { loaded ->
                    if ((_uiState.value.aiPreview ?: activeRequest)?.personalAssociations?.any { it !in loaded } == true) {
                        dismissAiPreview()
                        // Cancels only while a run is active. A plain preview is just dismissed.
                        if (_uiState.value.isAnalyzingAi) cancelAiAnalysis()
                    }
                    updateInterpretation {
                        it.copy(associations = loaded, associationsError = false)
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // The collector ends and associationsError stays set until RetryAssociations.
                updateInterpretation { it.copy(associationsError = true) }
            }
        }
    }
    /**
     * Three-way merge in which a field edited locally since the base keeps its local value and
     * otherwise takes the stored value. With base "a", local "b" and stored "c", the takeaway
     * becomes "b"; with local still "a", it becomes "c".
     */
    private fun mergeJournalNotes(
        previous: DreamUserNotes,
        local: DreamUserNotes,
        saved: DreamUserNotes,
    ): DreamUserNotes {
        val previousFeedback = previous.feedback.associateBy { it.analysisId to it.themeIndex }
        val localFeedback = local.feedback.associateBy { it.analysisId to it.themeIndex }
        val savedFeedback = saved.feedback.associateBy { it.analysisId to it.themeIndex }
        // Covers keys present in the stored or the local feedback. A key present only in the base
        // is dropped.
        val feedback = (savedFeedback.keys + localFeedback.keys).map { key ->
            val empty = DreamInterpretationFeedback(key.first, key.second)
            val before = previousFeedback[key] ?: empty
            // A key missing locally counts as unchanged from the base.
            val current = localFeedback[key] ?: before
            // The stored entry is the starting point, so its other fields are preserved.
            val exisiting = savedFeedback[key] ?: empty
            exisiting.copy(
                fit = if (current.fit != before.fit) current.fit else exisiting.fit,
                correction = if (current.correction != before.correction) {
                    current.correction
                } else {
                    exisiting.correction
                },
            )
        }
        val previousReflections = previous.reflections.associateBy { it.analysisId }
        val localReflections = local.reflections.associateBy { it.analysisId }
        val savedReflections = saved.reflections.associateBy { it.analysisId }
        // mapNotNull drops a reflection that was removed locally since the base.
        val reflections = (savedReflections.keys + localReflections.keys).mapNotNull { analysisId ->
            if (localReflections[analysisId] != previousReflections[analysisId]) {
                localReflections[analysisId]
            } else {
                savedReflections[analysisId]
            }
        }
        return DreamUserNotes(
            reflection = if (local.reflection != previous.reflection) {
                local.reflection
            } else {
                saved.reflection
            },
            takeaway = if (local.takeaway != previous.takeaway) {
                local.takeaway
            } else {
                saved.takeaway
            },
            feedback = feedback,
            reflections = reflections,
        )
    }

    /**
     * Replaces the nested interpretation state within one atomic update of the screen state.
     */
    private fun updateInterpretation(
        transform: (DreamInterpretationUiState) -> DreamInterpretationUiState,
    ) {
        _uiState.update { it.copy(interpretation = transform(it.interpretation)) }
    }

    /**
     * Counts code points, so a character stored as a surrogate pair counts once. Text of 2,000
     * such characters is 4,000 chars long yet passes a limit of 2,000.
     */
    private fun String.bounded(limit: Int): Boolean = codePointCount(0, length) <= limit

    private companion object {
        /**
         * Key under which the selection is saved and observed as a flow in observe.
         */
        const val SELECTED_ENTRY = "dreamEntryId"
    }
}
