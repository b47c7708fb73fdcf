/*
 * Exposes the profile screen's editable display name as a StateFlow, copying the repository's
 * stored name into the input except while a save runs. Edits clear the completed and error flags.
 * A save trims the input, stores a blank name as null, and then ends with either completion or a
 * storage error.
 */
package com.meldelia.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldelia.app.core.profile.ProfileRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class ProfileViewModel(
    private val repository: ProfileRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // This collector runs for the view model's lifetime, so any later stored value reaches
            // nameInput, and a null stored name shows as an empty field.
            repository.displayName.collect { persistedName ->
                // Stored values must not overwrite the input while a save is in progress.
                _uiState.update { current ->
                    if (current.isSaving) current else current.copy(nameInput = persistedName.orEmpty())
                }
            }
        }
    }

    fun onNameChanged(value: String) {
        _uiState.update { it.copy(nameInput = value, saveCompleted = false, error = null) }
    }

    fun save() {
        // This snapshot is what gets stored; on success, edits made during the write are replaced
        // by its trimmed text.
        val target = _uiState.value
        if (target.isSaving) return
        _uiState.update { it.copy(isSaving = true, saveCompleted = false, error = null) }
        viewModelScope.launch {
            try {
                // For example, "  a b " is stored as "a b", and "   " trims to empty and is stored
                // as null.
                val normalized = target.nameInput.trim().ifEmpty { null }
                repository.setDisplayName(normalized)
                _uiState.update { current ->
                    current.copy(nameInput = target.nameInput.trim(), isSaving = false, saveCompleted = true)
                }
            } catch (cancel: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported as a storage error.
                throw cancel
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isSaving = false, saveCompleted = false, error = ProfileSaveError.Storage)
                }
            }
        }
    }
}
