/*
 * Builds the view model for the new-entry screen and wires it to that screen. The outer composable
 * creates a factory from the container, entry id and dream flag, then passes the view model to the
 * inner composable. The inner one collects UI state and turns one-shot effects into focus requests
 * or the saved callback. It also marks the draft as changed before forwarding any editing action.
 */
package com.meldelia.app.feature.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.di.AppContainer

@Composable
fun NewEntryRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
    entryId: String? = null,
    modifier: Modifier = Modifier,
    createDream: Boolean = false,
) {
    // The factory is rebuilt when any of the three keys changes, but viewModel() still returns any
    // instance already stored for this owner.
    val factory = remember(appContainer, entryId, createDream) {
        NewEntryViewModelFactory(
            appContainer = appContainer,
            entryId = entryId,
            createDream = createDream,
        )
    }
    val vm = viewModel<NewEntryViewModel>(factory = factory)

    NewEntryRoute(
        viewModel = vm,
        onBack = onBack,
        onSaved = onSaved,
        modifier = modifier,
    )
}

@Composable
internal fun NewEntryRoute(
    viewModel: NewEntryViewModel,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    var focusSequence by remember { mutableLongStateOf(0L) }
    var focusRequest by remember { mutableStateOf<NewEntryFocusRequest?>(null) }
    // This flag survives configuration changes and process recreation, and nothing here sets it
    // back to false.
    var hasUnsavedChanges by rememberSaveable { mutableStateOf(false) }

    // Restarting when onSaved changes re-subscribes to the effects, so the newest callback
    // receives Saved.
    LaunchedEffect(viewModel, onSaved) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is NewEntryEffect.FocusField -> {
                    // A new sequence number makes repeated requests for the same field distinct
                    focusSequence += 1L
                    focusRequest = NewEntryFocusRequest(
                        sequence = focusSequence,
                        field = effect.field,
                    )
                }

                is NewEntryEffect.Saved -> {
                    onSaved(effect.entryId)
                }
            }
        }
    }

    // Remembering this per view model gives the screen the same lambda across recompositions.
    val handleAction = remember(viewModel) {
        { action: NewEntryAction ->
            if (action.changesDraft()) {
                hasUnsavedChanges = true
            }
            viewModel.onAction(action)
        }
    }

    NewEntryScreen(
        uiState = uiState,
        onAction = handleAction,
        onBack = onBack,
        focusRequest = focusRequest,
        hasUnsavedChanges = hasUnsavedChanges,
        modifier = modifier,
    )
}

/**
 * Save, RetrySave and RetryLoad leave the flag alone, while every other action counts as an edit
 * to the draft.
 */
private fun NewEntryAction.changesDraft(): Boolean =
    this != NewEntryAction.Save &&
        this != NewEntryAction.RetrySave &&
        this != NewEntryAction.RetryLoad
