/*
 * Builds the timeline screen state by combining the repository's timeline entries with a flow of
 * semantic-model entry ids, and grouping entries into per-date sections. Each value of
 * retryGeneration starts a fresh collection through transformLatest, which emits Loading first and
 * then Content on each upstream change. A StorageException becomes Error, and other exceptions are
 * rethrown. stateIn shares one upstream collection among subscribers.
 */
package com.meldelia.app.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.ownedImmutableList
import com.meldelia.app.data.repository.EntryRepository
import com.meldelia.app.data.repository.StorageException

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

class TimelineViewModel(
    private val repository: EntryRepository,
    private val semanticModelEntryIds: Flow<Set<String>> = flowOf(emptySet()),
    stopTimeoutMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
) : ViewModel() {
    /**
     * Only its changes matter, not its value: retry bumps it, and each new value restarts the
     * pipeline.
     */
    private val retryGeneration = MutableStateFlow(0L)

    val uiState: StateFlow<TimelineUiState> = retryGeneration
        .transformLatest {
            val content = combine(repository.observeTimeline(), semanticModelEntryIds) { entries, semanticIds ->
                entries to semanticIds
            }
                .map { (entries, semanticIds) ->
                    TimelineUiState.Content(buildTimelineSections(entries), semanticIds.toSet())
                }
                .onStart { emit(TimelineUiState.Loading) }
                .catch { error ->
                    if (error is StorageException) emit(TimelineUiState.Error) else throw error
                }
            emitAll(content)
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(stopTimeoutMillis),
            initialValue = TimelineUiState.Loading,
        )

    fun retry() {
        // Adding one always yields a value different from the current one, so the StateFlow emits
        // and the pipeline restarts.
        retryGeneration.update { it + 1L }
    }

    private companion object {
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 5_000L
    }
}

/**
 * Groups consecutive entries that fall on the same local date (in each entry's own zone)
 * into one section.
 */
fun buildTimelineSections(entries: List<SynchronicityEntry>): List<TimelineSection> {
    // Also guarantees that date is non-null by the final checkNotNull.
    if (entries.isEmpty()) return emptyList()
    val sections = mutableListOf<TimelineSection>()
    var date: LocalDate? = null
    var contiguousEntries = mutableListOf<SynchronicityEntry>()
    for (entry in entries) {
        // The same instant can fall on different dates in different zones, so the date is taken in
        // each entry's own zone.
        val entryDate = entry.eventAt.atZone(ZoneId.of(entry.eventZoneId)).toLocalDate()
        // Only adjacent entries merge: a date that reappears after a different date starts a new
        // section, so input order decides grouping.
        if (date != null && date != entryDate) {
            sections += TimelineSection(date, ownedImmutableList(contiguousEntries))
            // A new list is started rather than cleared, so the finished section's list is not
            // reused.
            contiguousEntries = mutableListOf()
        }
        date = entryDate
        contiguousEntries += entry
    }
    // Flushes the last run of entries, which the loop never closes.
    sections += TimelineSection(checkNotNull(date), ownedImmutableList(contiguousEntries))
    return ownedImmutableList(sections)
}
