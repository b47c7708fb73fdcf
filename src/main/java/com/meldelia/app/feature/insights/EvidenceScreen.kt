/*
 * Shows the evidence for one insight: a header with a back action, then a body chosen by the
 * EvidenceUiState case, which is a loading, missing or error panel, or the list of entries. The
 * header subtitle is the insight title, taken only from the Content state. The horizontal padding
 * is worked out from the width left under the header. Each non-list panel applies it directly,
 * while the list gets it as content padding. Tapping an entry card sends that entry's id to
 * onEntrySelected, and the error panel's action calls onRetry.
 */
package com.meldelia.app.feature.insights

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.EntryCard
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.core.ui.entryCardPresentation
import com.meldelia.app.core.ui.formatEntryTimestamp

@Composable
fun EvidenceScreen(
    state: EvidenceUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onEntrySelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalMeldeliaDimensions.current
    // The safe cast gives null for Loading, Missing and Error, so only Content supplies a
    // subtitle.
    val subtitle = (state as? EvidenceUiState.Content)?.insight?.title
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.patterns_evidence_title),
            onBack = onBack,
            subtitle = subtitle
        )
        // weight(1f) gives this box the height left under the header, and BoxWithConstraints
        // exposes that area's maxWidth for the padding calculation below.
        BoxWithConstraints(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()) {
            // The padding follows the width class of this box's own maxWidth, not the full window,
            // so it changes when the available width crosses a class boundary.
            val horizontalPadding = dimensions.screenPaddingFor(
                dimensions.windowWidthClass(maxWidth)
            )
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                when (state) {
                    // The loading, missing and error panels each pad by horizontalPadding and cap
                    // their width at homeTimelineMaxWidth. Content gets only the width cap here
                    // and receives the padding as a parameter instead.
                    EvidenceUiState.Loading -> LoadingState(
                        message = stringResource(R.string.patterns_evidence_loading),
                        modifier = Modifier
                            .padding(horizontal = horizontalPadding, vertical = 0.dp)
                            .widthIn(max = dimensions.homeTimelineMaxWidth),
                        accent = MeldeliaAccent.Blue
                    )

                    EvidenceUiState.Missing -> EmptyState(
                        icon = ImageVector.vectorResource(R.drawable.ic_info),
                        title = stringResource(R.string.patterns_evidence_missing_title),
                        body = stringResource(R.string.patterns_evidence_missing_body),
                        modifier = Modifier
                            .padding(horizontal = horizontalPadding, vertical = 0.dp)
                            .widthIn(max = dimensions.homeTimelineMaxWidth),
                        accent = MeldeliaAccent.Amber
                    )

                    // This is the only branch that uses onRetry.
                    EvidenceUiState.Error -> ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.patterns_error_title),
                        body = stringResource(R.string.patterns_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry,
                        modifier = Modifier
                            .padding(horizontal = horizontalPadding, vertical = 0.dp)
                            .widthIn(max = dimensions.homeTimelineMaxWidth)
                    )

                    is EvidenceUiState.Content -> EvidenceContent(
                        state = state,
                        onEntrySelected = onEntrySelected,
                        horizontalPadding = horizontalPadding,
                        modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth)
                    )
                }
            }
        }
    }
}

/**
 * Builds the scrolling list for Content, with a count label first and then either an empty
 * placeholder or one card per entry.
 */
@Composable
private fun EvidenceContent(
    state: EvidenceUiState.Content,
    onEntrySelected: (String) -> Unit,
    horizontalPadding: Dp,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalMeldeliaDimensions.current
    // The context is read once here and shared by every entry's timestamp formatting.
    val context = LocalContext.current
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            start = horizontalPadding,
            top = dimensions.spacing.lg,
            end = horizontalPadding,
            bottom = dimensions.spacing.xxxl
        ),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg)
    ) {
        // The count row is always the first item, even with no entries. For three entries, the
        // size 3 is passed both as the plural quantity and as the format argument, so the chosen
        // plural form and the number shown agree.
        item(key = "evidence-count") {
            Text(
                text = pluralStringResource(
                    R.plurals.patterns_evidence_count,
                    state.entries.size,
                    state.entries.size
                ),
                color = MeldeliaColors.functionalBlue,
                style = MeldeliaTextStyles.label
            )
        }
        // With an empty list, the placeholder sits under the count label rather than replacing the
        // whole list.
        if (state.entries.isEmpty()) {
            item(key = "evidence-empty") {
                EvidenceEmpty()
            }
        } else {
            // Each item is keyed by entry id, so ids must be distinct within the list, because
            // LazyColumn rejects duplicate keys. An id must also not equal either fixed key string
            // used above.
            items(
                items = state.entries,
                key = { item -> item.id }
            ) { entry ->
                EvidenceEntry(
                    entry = entry,
                    analyzedByGemini = entry.id in state.geminiAnalyzedEntryIds,
                    metadata = formatEntryTimestamp(context, entry),
                    onClick = { onEntrySelected(entry.id) }
                )
            }
        }
    }
}

@Composable
private fun LazyItemScope.EvidenceEmpty() = ComposableSingletonsEvidenceScreenKt.emptyItem(this)

/**
 * Wraps EntryCard with a click handler. The card's presentation is derived from the entry together
 * with the analyzed flag, and the preformatted metadata string is shown as its timestamp.
 */
@Composable
private fun EvidenceEntry(entry: SynchronicityEntry, analyzedByGemini: Boolean, metadata: String, onClick: () -> Unit) {
    EntryCard(
        entry = entry,
        presentation = entryCardPresentation(entry, analyzedByGemini),
        timestamp = metadata,
        modifier = Modifier.clickable(onClick = onClick)
    )
}
