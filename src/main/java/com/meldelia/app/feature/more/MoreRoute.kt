/*
 * Connects the More screen to its view model and to the system document pickers. A view model
 * built from the container's archive manager supplies the UI state and handles export and import,
 * while the profile repository supplies the display name. The export and import actions first ask
 * the view model whether a picker may open. Only then do they launch a create-document or
 * open-document picker. The chosen URI, or null, goes back to the view model as an
 * EntryDocumentRef wrapping the URI string.
 */
package com.meldelia.app.feature.more

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldelia.app.data.archive.EntryDocumentRef
import com.meldelia.app.di.AppContainer

@Composable
fun MoreRoute(
    appContainer: AppContainer,
    onProfile: () -> Unit,
    onStats: () -> Unit,
    onMyEntries: () -> Unit,
    onPatterns: () -> Unit,
    onPurchasesReports: () -> Unit,
    onSettings: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
    onDreamPatterns: () -> Unit = {},
) {
    val archiveManager = appContainer.entryArchiveManager
    // Keyed on the archive manager, so the factory is rebuilt only when that instance changes.
    val factory = remember(archiveManager) {
        MoreViewModelFactory(archiveManager)
    }
    val viewModel: MoreViewModel = viewModel(factory = factory)
    // Starts as null until the profile flow emits, so MoreScreen receives a missing name at first.
    val displayName by appContainer.profileRepository.displayName
        .collectAsStateWithLifecycle(initialValue = null)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // A picker closed without a choice gives a null URI, which is passed on to the view model as
    // null.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        viewModel.onExportDocumentSelected(uri?.let { EntryDocumentRef(it.toString()) })
    }
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        viewModel.onImportDocumentSelected(uri?.let { EntryDocumentRef(it.toString()) })
    }

    MoreScreen(
        displayName = displayName,
        onProfile = onProfile,
        onStats = onStats,
        onMyEntries = onMyEntries,
        onPatterns = onPatterns,
        onPurchasesReports = onPurchasesReports,
        onSettings = onSettings,
        onHelp = onHelp,
        modifier = modifier,
        state = uiState,
        onExportEntries = {
            if (viewModel.onPickerRequested()) {
                // The view model's suggested name becomes the default file name in the
                // create-document picker.
                exportLauncher.launch(viewModel.suggestedExportFileName())
            }
        },
        onImportEntries = {
            if (viewModel.onPickerRequested()) {
                // Both JSON MIME types are given as filters for the open-document picker.
                importLauncher.launch(arrayOf("application/json", "text/json"))
            }
        },
        onConfirmImport = viewModel::confirmImport,
        onCancelImport = viewModel::cancelImport,
        onDreamPatterns = onDreamPatterns,
    )
}
