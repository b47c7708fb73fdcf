/*
 * Builds the dream patterns view model from dependencies held in the app container, collects its
 * UI state with lifecycle awareness, and passes that state with a set of remembered callbacks to
 * DreamPatternsScreen. Callbacks that navigate away (back, opening or editing an entry, my
 * entries) call cancelAiAnalysis before invoking the navigation lambda. Leaving composition also
 * cancels, unless the activity is only being recreated for a configuration change.
 */
package com.meldelia.app.feature.dreams

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.meldelia.app.di.AppContainer

@Composable
fun DreamPatternsRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onOpenEntry: (String) -> Unit,
    onEditEntry: (String) -> Unit,
    onMyEntries: () -> Unit,
    openedFromEntry: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The initializer only runs when the current ViewModelStoreOwner holds no view model of this
    // type, so a recreated activity reuses the existing instance and any analysis it is running.
    val viewModel: DreamPatternsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                DreamPatternsViewModel(
                    dreamRepository = appContainer.dreamAnalysisRepository,
                    analysisEngine = appContainer.dreamAnalysisEngine,
                    savedStateHandle = createSavedStateHandle(),
                    aiAnalysisProvider = appContainer.dreamAiAnalysisProvider,
                    interpretationRepository = appContainer.dreamInterpretationRepository
                )
            }
        }
    )
    val activity = LocalActivity.current
    // Keyed on viewModel and activity, so if either changes, onDispose runs for the old pair first
    // and may cancel the analysis.
    DisposableEffect(viewModel, activity) {
        onDispose {
            // Keep a running analysis alive across configuration changes.
            if (activity == null || !activity.isChangingConfigurations) {
                // With no activity available, disposal is treated as leaving for good and the
                // analysis is cancelled.
                viewModel.cancelAiAnalysis()
            }
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // openedFromEntry and onBack are keys so the lambda never captures stale values. For example,
    // dreamId null with openedFromEntry false calls viewModel.selectDream(null), and any non-null
    // id always goes to selectDream.
    val selectDream = remember(
        viewModel,
        openedFromEntry,
        onBack
    ) {
        { dreamId: String? ->
            if (dreamId == null && openedFromEntry) {
                // When opened from an entry, clearing the selection returns
                // to that entry instead of selecting the latest dream.
                viewModel.cancelAiAnalysis()
                onBack()
            } else {
                viewModel.selectDream(dreamId)
            }
        }
    }
    val cancelAnalysisAndBack = remember(viewModel, onBack) {
        {
            viewModel.cancelAiAnalysis()
            onBack()
        }
    }
    // Remembering the bound references keeps the same callback instances across recompositions
    // instead of creating new objects each time.
    val retry = remember(viewModel) { viewModel::retry }
    val setDecision = remember(viewModel) { viewModel::setDecision }
    val openEntry = remember(viewModel, onOpenEntry) {
        { dreamId: String ->
            viewModel.cancelAiAnalysis()
            onOpenEntry(dreamId)
        }
    }
    val editEntry = remember(viewModel, onEditEntry) {
        { dreamId: String ->
            viewModel.cancelAiAnalysis()
            onEditEntry(dreamId)
        }
    }
    val myEntries = remember(viewModel, onMyEntries) {
        {
            viewModel.cancelAiAnalysis()
            onMyEntries()
        }
    }
    val prepareAiAnalysis = remember(viewModel) {
        viewModel::prepareAiAnalysis
    }
    val setAiIncludeReflection = remember(viewModel) {
        viewModel::setAiIncludeReflection
    }
    val confirmAiAnalysis = remember(viewModel) {
        viewModel::confirmAiAnalysis
    }
    val closeAiPreview = remember(viewModel) { viewModel::dismissAiPreview }
    val cancelAiAnalysis = remember(viewModel) { viewModel::cancelAiAnalysis }
    val handleInterpretationAction = remember(viewModel) {
        viewModel::interpretationAction
    }

    // onBack receives cancelAnalysisAndBack rather than the raw lambda, so the screen's back
    // action stops the analysis before navigating.
    DreamPatternsScreen(
        uiState = uiState,
        onBack = cancelAnalysisAndBack,
        onRetry = retry,
        onSelectDream = selectDream,
        onSetInterpretationDecision = setDecision,
        onOpenEntry = openEntry,
        onEditEntry = editEntry,
        onMyEntries = myEntries,
        onPrepareAiAnalysis = prepareAiAnalysis,
        onSetAiIncludeReflection = setAiIncludeReflection,
        onConfirmAiAnalysis = confirmAiAnalysis,
        onCloseAiPreview = closeAiPreview,
        onCancelAiAnalysis = cancelAiAnalysis,
        onInterpretationAction = handleInterpretationAction,
        modifier = modifier
    )
}
