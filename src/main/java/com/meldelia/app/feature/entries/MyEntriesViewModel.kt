/*
 * Holds the state for a screen of entries, kept in sync with the repository timeline and a flow of
 * entry ids, and turns user actions into state changes. Every change goes through updateState,
 * which recomputes visibleEntries from the full list, so search and loaded data always stay
 * consistent. Deleting takes two steps: a request records a pending entry, and only a confirm
 * calls the repository, with isDeleting blocking repeat confirms and cancels while it runs.
 */
package com.meldelia.app.feature.entries

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class MyEntriesViewModel(
    private val repository: EntryRepository,
    private val semanticModelEntryIds: Flow<Set<String>> = flowOf(emptySet())
) : ViewModel() {
    private val _uiState = MutableStateFlow(MyEntriesUiState())
    val uiState: StateFlow<MyEntriesUiState> = _uiState.asStateFlow()

    /**
     * Holds the running collection so observeEntries can cancel it first; otherwise a retry would
     * leave two collectors writing state.
     */
    private var observation: Job? = null

    init { observeEntries() }

    fun onAction(action: MyEntriesAction) {
        when (action) {
            is MyEntriesAction.SearchChanged -> updateState {
                copy(searchQuery = action.query)
            }
            is MyEntriesAction.RequestDelete -> {
                // Unknown ids are ignored. The entry is looked up in the full list, not
                // visibleEntries.
                val entry = _uiState.value.entries.firstOrNull { it.id == action.entryId } ?: return
                updateState {
                    copy(pendingDelete = entry, deleteError = false)
                }
            }
            MyEntriesAction.CancelDelete -> {
                // Cancel is ignored while a delete is running, so pendingDelete stays set until
                // the repository call ends.
                if (!_uiState.value.isDeleting) {
                    updateState {
                        copy(pendingDelete = null)
                    }
                }
            }
            MyEntriesAction.ConfirmDelete -> confirmDelete()
            MyEntriesAction.RetryLoad -> {
                updateState {
                    copy(isLoading = true, loadError = false)
                }
                observeEntries()
            }
            MyEntriesAction.DismissDeleteError -> updateState {
                copy(deleteError = false)
            }
        }
    }

    private fun observeEntries() {
        observation?.cancel()
        observation = viewModelScope.launch {
            try {
                combine(
                    repository.observeTimeline(),
                    semanticModelEntryIds
                ) { entries, semanticIds -> entries to semanticIds }.collect { (entries, semanticIds) ->
                    updateState {
                        copy(
                            entries = entries.toList(),
                            isLoading = false,
                            loadError = false,
                            geminiAnalyzedEntryIds = semanticIds.toSet()
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so it is never shown as a load failure. A
                // StorageException ends the collection, leaving loadError set until RetryLoad.
                throw cancellation
            } catch (_: StorageException) {
                updateState {
                    copy(isLoading = false, loadError = true)
                }
            }
        }
    }

    private fun confirmDelete() {
        val entry = _uiState.value.pendingDelete ?: return
        // isDeleting is set before launching, so a second confirm in quick succession returns here
        // instead of deleting twice.
        if (_uiState.value.isDeleting) return
        updateState {
            copy(isDeleting = true, deleteError = false)
        }
        viewModelScope.launch {
            try {
                repository.delete(entry.id)
            } catch (cancellation: CancellationException) {
                // Clears the flag so the dialog is not stuck if the scope is cancelled mid-delete.
                updateState { copy(isDeleting = false) }
                throw cancellation
            } catch (_: StorageException) {
                updateState { copy(isDeleting = false, deleteError = true) }
                return@launch
            }
            // Only pendingDelete is cleared; entries changes only through the timeline collection.
            updateState { copy(pendingDelete = null, isDeleting = false) }
        }
    }

    // Applies the transform, then keeps only the entries whose text contains every search term.
    private inline fun updateState(transform: MyEntriesUiState.() -> MyEntriesUiState) {
        val updated = _uiState.value.transform()
        // A query of "  rain  Anna " gives terms rain and Anna; a blank query gives no terms and
        // shows every entry.
        val terms = updated.searchQuery.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
        val visibleEntries = if (terms.isEmpty()) updated.entries else updated.entries.filter { entry ->
            val searchable = (listOfNotNull(
                entry.triggerEvent,
                entry.notes,
                entry.matchingEvent,
                entry.location,
                entry.tags.joinToString(" "),
                entry.people.joinToString(" ")
            )).joinToString("\n")
            // Matching is case-insensitive and substring-based, and terms may match different
            // fields, since all fields are joined into one string.
            terms.all { searchable.contains(it, ignoreCase = true) }
        }
        _uiState.value = updated.copy(visibleEntries = visibleEntries)
    }
}
