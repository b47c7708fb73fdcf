/*
 * Wires the profile screen to its view model, which is built from the container's profile
 * repository. It collects UI state while the lifecycle is active and passes state and view-model
 * callbacks to ProfileScreen. The route leaves either through the back action or once a save
 * completes.
 */
package com.meldelia.app.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.meldelia.app.di.AppContainer

@Composable
fun ProfileRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = appContainer.profileRepository
    val viewModel = viewModel<ProfileViewModel>(
        factory = remember(repository) {
            ProfileViewModelFactory(repository)
        },
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on the flag, the effect reruns only when it changes, so a true value calls onBack
    // once.
    LaunchedEffect(state.saveCompleted) {
        if (state.saveCompleted) {
            onBack()
        }
    }

    ProfileScreen(
        state = state,
        onNameChanged = viewModel::onNameChanged,
        onSave = viewModel::save,
        onBack = onBack,
        modifier = modifier,
    )
}
