package com.meldelia.app.feature.entries

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.model.SynchronicityEntry

/** Open, edit and delete buttons of one My Entries card; delete only asks for confirmation. */
@Composable
internal fun EntryManagementCardControls(
    entry: SynchronicityEntry,
    onEntrySelected: (String) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    FlowRow {
        TextButton(onClick = { onEntrySelected(entry.id) }) { Text(stringResource(R.string.my_entries_open)) }
        TextButton(onClick = { onEdit(entry.id) }) { Text(stringResource(R.string.edit_entry_title)) }
        TextButton(onClick = { onDelete(entry.id) }) {
            Text(stringResource(R.string.my_entries_delete), color = MeldeliaColors.error)
        }
    }
}
