/*
 * Binds the cloud analysis settings screen to the app container's semantic analysis provider,
 * passing its current state and the back callback down.
 */
package com.meldelia.app.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldelia.app.di.AppContainer

@Composable
fun CloudAnalysisSettingsRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen.
    val state by appContainer.semanticAnalysisProvider.state.collectAsStateWithLifecycle()

    CloudAnalysisSettingsScreen(
        serviceState = state,
        onBack = onBack,
        modifier = modifier
    )
}
