/*
 * Renders the user's own entries as a searchable card list, with loading, error, empty and
 * no-match states and a delete-confirmation flow. MyEntriesScreen reads only the immutable
 * MyEntriesUiState: it picks one body state by precedence and hands visibleEntries to
 * EntryManagementList, which builds the cards. Navigation goes straight out through onBack,
 * onEntrySelected and onEdit. Every other intent, such as searching, retrying or deleting, is sent
 * as a MyEntriesAction, and the caller must feed the resulting state back in. The delete and
 * delete-error dialogs appear only while pendingDelete or deleteError is set in that state.
 */
package com.meldelia.app.feature.entries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.isDreamJournalEntry
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState

/**
 * The two dialogs are composed after the Column rather than inside it, so they overlay the screen
 * whatever body state is currently shown.
 */
@Composable
fun MyEntriesScreen(
    uiState: MyEntriesUiState,
    onBack: () -> Unit,
    onEntrySelected: (String) -> Unit,
    onEdit: (String) -> Unit,
    onAction: (MyEntriesAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.my_entries_title),
            subtitle = stringResource(R.string.my_entries_subtitle),
            onBack = onBack,
        )
        // The check uses entries, not visibleEntries. So when a query filters out every entry, the
        // field stays visible and the user can clear it. It is hidden while loading, after a load
        // error, or when there are no entries at all.
        if (!uiState.isLoading && !uiState.loadError && uiState.entries.isNotEmpty()) {
            // Resolved once and used as both the visible label and the accessibility description,
            // so the two cannot drift apart.
            val searchDescription = stringResource(R.string.dream_journal_search)
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = { onAction(MyEntriesAction.SearchChanged(it)) },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = dimensions.homeTimelineMaxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = dimensions.spacing.lg)
                    .semantics { contentDescription = searchDescription },
                label = { Text(searchDescription) },
                singleLine = true,
                shape = LocalMeldeliaComponentShapes.current.input,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MeldeliaColors.glassSurface,
                    unfocusedContainerColor = MeldeliaColors.glassSurface,
                ),
            )
        }

        // weight(1f) gives the body all the height left below the header and the optional search
        // field. BoxWithConstraints provides maxWidth, so the horizontal padding follows this
        // area's actual width.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val screenPadding = screenPaddingFor(dimensions, windowWidthClass(dimensions, maxWidth))
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Branch order sets precedence: loading, then load error, then no entries, then no
                // matches. For example, isLoading true with three cached entries still shows only
                // the loader, and three entries with a query that matches none reach the fourth
                // branch.
                when {
                    uiState.isLoading -> LoadingState(
                        message = stringResource(R.string.my_entries_loading),
                        modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                    )
                    uiState.loadError -> ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.entries_error_title),
                        body = stringResource(R.string.entries_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = { onAction(MyEntriesAction.RetryLoad) },
                        modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                    )
                    uiState.entries.isEmpty() -> EmptyState(
                        icon = ImageVector.vectorResource(R.drawable.ic_list),
                        title = stringResource(R.string.my_entries_empty_title),
                        body = stringResource(R.string.my_entries_empty_body),
                        modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                    )
                    // Reached only when entries is non-empty. It separates "nothing matches the
                    // search" from "no entries yet", so each case shows its own message.
                    uiState.visibleEntries.isEmpty() -> EmptyState(
                        icon = ImageVector.vectorResource(R.drawable.ic_list),
                        title = stringResource(R.string.dream_journal_search_empty),
                        body = stringResource(R.string.dream_journal_search_empty_body),
                        modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                    )
                    else -> EntryManagementList(
                        entries = uiState.visibleEntries,
                        geminiAnalyzedEntryIds = uiState.geminiAnalyzedEntryIds,
                        onEntrySelected = onEntrySelected,
                        onEdit = onEdit,
                        onDelete = { onAction(MyEntriesAction.RequestDelete(it)) },
                        modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth),
                    )
                }
            }
        }
    }

    // The dialog stays up as long as pendingDelete is non-null. Confirm and cancel only send
    // actions, so the caller's state must clear pendingDelete to close it.
    uiState.pendingDelete?.let { pendingDelete ->
        DeleteEntryDialog(
            entry = pendingDelete,
            deleting = uiState.isDeleting,
            onConfirm = { onAction(MyEntriesAction.ConfirmDelete) },
            onDismiss = { onAction(MyEntriesAction.CancelDelete) },
        )
    }

    // This is checked independently of pendingDelete. Both dialogs show if the state sets both
    // flags, and only DismissDeleteError clears this one.
    if (uiState.deleteError) {
        AlertDialog(
            onDismissRequest = { onAction(MyEntriesAction.DismissDeleteError) },
            confirmButton = {
                TextButton(onClick = { onAction(MyEntriesAction.DismissDeleteError) }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.my_entries_delete_error_title)) },
            text = { Text(stringResource(R.string.my_entries_delete_error_body)) },
        )
    }
}

/**
 * Lays out the already-filtered entries as cards. Each card's summary text is formatted from the
 * current context's resources and cached per entry. Opening, editing and deleting are forwarded by
 * entry id.
 */
@Composable
private fun EntryManagementList(
    entries: List<SynchronicityEntry>,
    geminiAnalyzedEntryIds: Set<String>,
    onEntrySelected: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // The context is a remember key below, so a different context re-formats the cached text from
    // its resources.
    val context = LocalContext.current
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            top = dimensions.spacing.lg,
            bottom = dimensions.spacing.xxxl,
        ),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
    ) {
        // Keying by id keeps each item's remembered text and its animateItem placement tied to the
        // entry when filtering or deletion shifts positions. Compose rejects duplicate keys, so
        // ids must be unique within the list.
        items(entries, key = { entry -> entry.id }) { entry ->
            val type = remember(entry.id, context) { formatEntryType(entry, context.resources) }
            // The keys list every entry text field passed alongside the id, so an edited note or
            // event refreshes the preview without changing the id.
            val summaryText = remember(entry.id, entry.notes, entry.triggerEvent, entry.matchingEvent, context) {
                summarizeMyEntryText(entry, context.resources)
            }
            // The shared card is used in a single-event form: group labels and matchingEvent are
            // null. The summary fills the trigger slot under TRIGGER_ONLY, with the preview label
            // as its heading.
            SynchronicityEntryCard(
                matchGroupLabel = null,
                matchGroupAccessibilityLabel = null,
                headerGroupLabel = null,
                headerGroupAccessibilityLabel = null,
                title = type,
                accessoryLabel = if (entry.id in geminiAnalyzedEntryIds) {
                    // The accessory label is set only for ids in geminiAnalyzedEntryIds. The moon
                    // icon resource is passed either way.
                    stringResource(R.string.entry_management_gemini_analyzed)
                } else {
                    null
                },
                accessoryResId = R.drawable.ic_dream_moon,
                triggerEvent = summaryText,
                matchingEvent = null,
                eventTitleSection = EventTitleSection.TRIGGER_ONLY,
                triggerEventLabel = stringResource(R.string.my_entries_preview),
                selected = false,
                footer = if (entry.isDreamJournalEntry) {
                    // Dream journal entries get no footer, so EntryManagementCardControls is
                    // composed only for the other entries.
                    null
                } else {
                    {
                        EntryManagementCardControls(
                            entry = entry,
                            onEntrySelected = onEntrySelected,
                            onEdit = onEdit,
                            onDelete = onDelete,
                        )
                    }
                },
                modifier = Modifier
                    .widthIn(max = dimensions.homeTimelineMaxWidth)
                    .fillMaxWidth()
                    .animateItem(),
            )
        }
    }
}

/**
 * While deleting is true, the dialog cannot be dismissed: back presses and outside taps are
 * ignored, both buttons are disabled, and the confirm text changes to the in-progress label. This
 * stops repeated confirms or a cancel midway through a delete.
 */
@Composable
private fun DeleteEntryDialog(
    entry: SynchronicityEntry,
    deleting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val confirmDeleteDescription = stringResource(R.string.my_entries_confirm_delete_description)
    AlertDialog(
        onDismissRequest = {
            if (!deleting) {
                // Without this guard, tapping outside during a delete would send CancelDelete
                // while ConfirmDelete is still being handled.
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !deleting,
                modifier = Modifier.semantics { contentDescription = confirmDeleteDescription },
            ) {
                Text(
                    if (deleting) {
                        stringResource(R.string.my_entries_deleting)
                    } else {
                        stringResource(R.string.my_entries_delete)
                    },
                    color = MeldeliaColors.error,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !deleting) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.my_entries_delete_title)) },
        text = {
            Text(
                if (entry.isDreamJournalEntry) {
                    // Dream journal entries pass only triggerEvent as the format argument. Other
                    // entries pass both triggerEvent and matchingEvent, so each resource string
                    // must match its argument count.
                    stringResource(R.string.dream_journal_delete_body, entry.triggerEvent)
                } else {
                    stringResource(R.string.my_entries_delete_body, entry.triggerEvent, entry.matchingEvent)
                },
            )
        },
    )
}
