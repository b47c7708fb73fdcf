package com.meldelia.app.feature.home

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.feature.analysis.DeepScanConfirmationDialog

@Composable
fun HomeScreen(
    state: HomeUiState,
    greeting: String,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    onEntrySelected: (String) -> Unit = {},
    onRetry: () -> Unit,
    onDataSpotlightRefresh: () -> Unit = {},
    onDeepScanAction: () -> Unit = {},
    onMoreAnalyses: () -> Unit = {},
    onDeepScanDialogConfirm: () -> Unit = {},
    onDeepScanDialogDismiss: () -> Unit = {},
    onDeepScanMessageDismiss: () -> Unit = {},
    onDreamPatterns: () -> Unit = {},
    onDreamWorld: () -> Unit = {},
    onJournal: () -> Unit = {},
    modifier: Modifier = Modifier,
    dateLabel: String = ""
) {
    val dimensions = LocalMeldeliaDimensions.current
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Arguments are positional and most share the type () -> Unit, so a misordered list still
        // compiles; this order (onSettings before onAdd) differs from HomeScreen's parameters and
        // must match homeScreenContent's.
        homeScreenContent(
            dimensions,
            state,
            greeting,
            dateLabel,
            onSettings,
            onAdd,
            onDreamWorld,
            onRetry,
            onEntrySelected,
            onDataSpotlightRefresh,
            onDeepScanAction,
            onMoreAnalyses,
            onDeepScanMessageDismiss,
            onDreamPatterns,
            onJournal
        )
    }
    // Composed outside the box, so the dialog is not sized by its constraints; a null result shows
    // no dialog.
    val deepScanDialog = deepScanDialogOrNull(state)
    if (deepScanDialog != null) {
        DeepScanConfirmationDialog(
            deepScanDialog,
            onDeepScanDialogConfirm,
            onDeepScanDialogDismiss
        )
    }
}
