/*
 * Runs entry export and a two-step import through the archive manager and publishes each outcome
 * as one immutable state flow. An export or an import check starts only when nothing is in
 * progress and no confirmation is pending. An import first prepares the document. It then either
 * reports that nothing is new, or stores the prepared import and asks for confirmation, which
 * confirmImport carries out. Every state write and every access to the held prepared import goes
 * through one lock. Each finish, failure or cancellation clears the prepared import and replaces
 * the whole state.
 */
package com.meldelia.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.data.archive.EntryArchiveManager
import com.meldelia.app.data.archive.EntryDocumentRef
import com.meldelia.app.data.archive.PreparedEntryImport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MoreViewModel(
    private val archiveManager: EntryArchiveManager,
) : ViewModel() {
    /**
     * Guards both _uiState and preparedImport, so each check-then-write on the pair is atomic.
     */
    private val stateLock = Any()
    private val _uiState = MutableStateFlow(MoreUiState())
    val uiState: StateFlow<MoreUiState> = _uiState.asStateFlow()
    /**
     * Set only together with a shown confirmation; every other transition clears it.
     */
    private var preparedImport: PreparedEntryImport? = null

    fun suggestedExportFileName(): String = archiveManager.suggestedExportFileName()

    /**
     * Returns false while busy or awaiting confirmation; otherwise drops any stale prepared import
     * and clears the previous result and error.
     */
    fun onPickerRequested(): Boolean = synchronized(stateLock) {
        val current = _uiState.value
        if (current.isBusy || current.confirmation != null) return@synchronized false
        preparedImport = null
        _uiState.value = current.copy(result = null, error = null)
        true
    }

    fun onExportDocumentSelected(document: EntryDocumentRef?) {
        // A null document leaves the state untouched.
        val uri = document ?: return
        if (!beginOperation(MoreTransferProgress.Exporting)) return

        viewModelScope.launch {
            try {
                val exportedCount = archiveManager.export(uri)
                complete(MoreTransferResult.Exported(exportedCount))
            } catch (exception: CancellationException) {
                cancelOperation()
                throw exception
            } catch (exception: Exception) {
                fail(exception.toTransferError())
            }
        }
    }

    fun onImportDocumentSelected(document: EntryDocumentRef?) {
        val uri = document ?: return
        if (!beginOperation(MoreTransferProgress.CheckingImport)) return

        viewModelScope.launch {
            try {
                val prepared = archiveManager.prepareImport(uri)
                val preview = prepared.preview
                synchronized(stateLock) {
                    // Example: 0 new and 5 skipped gives NothingNew(5) with no confirmation; 3 new
                    // and 5 skipped keeps the prepared import and shows ImportConfirmation(3, 5).
                    if (preview.newCount == 0) {
                        preparedImport = null
                        _uiState.value = MoreUiState(
                            result = MoreTransferResult.NothingNew(preview.skippedCount),
                        )
                    } else {
                        preparedImport = prepared
                        _uiState.value = MoreUiState(
                            confirmation = ImportConfirmation(
                                newCount = preview.newCount,
                                skippedCount = preview.skippedCount,
                            ),
                        )
                    }
                }
            } catch (exception: CancellationException) {
                cancelOperation()
                throw exception
            } catch (exception: Exception) {
                fail(exception.toTransferError())
            }
        }
    }

    fun confirmImport() {
        // Takes the prepared import and switches to Importing in one locked step, so a second call
        // sees a busy state and cannot import the same data twice.
        val prepared = synchronized(stateLock) {
            val current = _uiState.value
            val prepared = preparedImport
            if (current.isBusy || current.confirmation == null || prepared == null) {
                return@synchronized null
            }
            preparedImport = null
            _uiState.value = MoreUiState(progress = MoreTransferProgress.Importing)
            prepared
        } ?: return

        viewModelScope.launch {
            try {
                val result = archiveManager.importEntries(prepared)
                complete(
                    MoreTransferResult.Imported(
                        imported = result.importedCount,
                        skipped = result.skippedCount,
                    ),
                )
            } catch (exception: CancellationException) {
                cancelOperation()
                throw exception
            } catch (exception: Exception) {
                fail(exception.toTransferError())
            }
        }
    }

    fun cancelImport() {
        synchronized(stateLock) {
            val current = _uiState.value
            // Does nothing unless a confirmation is pending.
            if (current.confirmation == null) return
            preparedImport = null
            _uiState.value = current.copy(confirmation = null)
        }
    }

    /**
     * Replaces the whole state, so any earlier result or error disappears once progress is shown.
     */
    private fun beginOperation(progress: MoreTransferProgress): Boolean = synchronized(stateLock) {
        val current = _uiState.value
        if (current.isBusy || current.confirmation != null) return@synchronized false
        preparedImport = null
        _uiState.value = MoreUiState(progress = progress)
        true
    }

    private fun complete(result: MoreTransferResult) {
        synchronized(stateLock) {
            preparedImport = null
            _uiState.value = MoreUiState(result = result)
        }
    }

    private fun fail(error: MoreTransferError) {
        synchronized(stateLock) {
            preparedImport = null
            _uiState.value = MoreUiState(error = error)
        }
    }

    private fun cancelOperation() {
        synchronized(stateLock) {
            preparedImport = null
            // Returns to the idle state with nothing shown.
            _uiState.value = MoreUiState()
        }
    }
}
