package com.meldelia.app.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.EntryCard
import com.meldelia.app.core.ui.EntryCardDensity
import com.meldelia.app.core.ui.entryCardPresentation
import com.meldelia.app.core.ui.formatEntryTimestamp

/**
 * Emits its parts as siblings with no container of its own, so the caller's layout decides their
 * spacing. The order is divider, header row, entries or empty state, two feature cards, and then
 * the optional spotlight.
 */
@Composable
private fun HomeContent(
    state: HomeUiState.Content,
    onEntrySelected: (String) -> Unit,
    onDataSpotlightRefresh: () -> Unit,
    onDeepScanAction: () -> Unit,
    onMoreAnalyses: () -> Unit,
    onDeepScanMessageDismiss: () -> Unit,
    onDreamPatterns: () -> Unit,
    onDreamWorld: () -> Unit,
    onJournal: () -> Unit,
) {
    val d = LocalMeldeliaDimensions.current
    HorizontalDivider(color = MeldeliaColors.Divider)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the titles take the leftover width, so the journal button keeps its natural
        // size at the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(d.spacing.xs),
        ) {
            // Marked as a heading so screen reader users can jump to this section.
            Text(
                text = stringResource(R.string.home_recent_entries),
                style = MeldeliaTextStyles.sectionTitle,
                color = MeldeliaColors.TextPrimary,
                modifier = Modifier.semantics { heading() },
            )
            // The first count picks the plural form and the two counts fill the format arguments
            // in order: total first, then this month. With 1 total and 1 this month, English uses
            // the "one" form.
            Text(
                text = pluralStringResource(
                    R.plurals.redesign_home_summary,
                    state.summary.totalEntries,
                    state.summary.totalEntries,
                    state.summary.thisMonthEntries,
                ),
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.TextMuted,
            )
        }
        TextButton(onClick = onJournal) {
            Text(stringResource(R.string.home_view_journal))
        }
    }
    // Emptiness is judged from recentEntries alone, so a non-zero summary total can still appear
    // above the empty state.
    if (state.recentEntries.isEmpty()) {
        EmptyState(
            ImageVector.vectorResource(R.drawable.ic_book),
            stringResource(R.string.home_empty_title),
            stringResource(R.string.dream_journal_local_body),
            accent = MeldeliaAccent.Teal,
        )
    } else {
        // The context is read once here and shared by every card's timestamp formatting.
        val context = LocalContext.current
        Column(verticalArrangement = Arrangement.spacedBy(d.spacing.md)) {
            // Each card's presentation depends on whether its id appears in
            // geminiAnalyzedEntryIds. The click reports that same id.
            state.recentEntries.forEach { entry ->
                EntryCard(
                    entry = entry,
                    presentation = entryCardPresentation(
                        entry,
                        state.geminiAnalyzedEntryIds.contains(entry.id),
                    ),
                    timestampText = formatEntryTimestamp(context, entry),
                    modifier = Modifier
                        .fillMaxWidth()
                        // Reads the whole card as a single accessibility node.
                        .semantics(mergeDescendants = true) {}
                        .clickable(role = Role.Button) { onEntrySelected(entry.id) },
                    density = EntryCardDensity.Journal,
                )
            }
        }
    }
    // Tests find this card by the tag string, so renaming the tag breaks those lookups. It is the
    // only tagged node here.
    MeldeliaCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("dream-world-card"),
        accent = MeldeliaAccent.Teal,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(d.spacing.sm)) {
            Text(
                text = stringResource(R.string.dream_world_eyebrow),
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.FunctionalTeal,
            )
            Text(
                text = stringResource(R.string.dream_world_title),
                style = MeldeliaTextStyles.journalTitle,
                color = MeldeliaColors.TextPrimary,
            )
            Text(
                text = stringResource(R.string.dream_world_home_body),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.TextSecondary,
            )
            TextButton(onClick = onDreamWorld) {
                Text(stringResource(R.string.dream_world_home_action))
            }
        }
    }
    MeldeliaCard(
        modifier = Modifier.fillMaxWidth(),
        accent = MeldeliaAccent.Violet,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(d.spacing.sm)) {
            Text(
                text = stringResource(R.string.redesign_reflect_eyebrow),
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.Primary,
            )
            Text(
                text = stringResource(R.string.dream_patterns_title),
                style = MeldeliaTextStyles.journalTitle,
                color = MeldeliaColors.TextPrimary,
            )
            Text(
                text = stringResource(R.string.redesign_patterns_body),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.TextSecondary,
            )
            TextButton(onClick = onDreamPatterns) {
                Text(stringResource(R.string.redesign_patterns_action))
            }
        }
    }
    // Without the service, only an already completed spotlight is shown.
    if (state.dataSpotlightServiceAvailable ||
        state.dataSpotlight?.status == DataSpotlightStatus.COMPLETE
    ) {
        // The third argument is true only when at least one entry exists, judged from the summary
        // total rather than from the recent list.
        DataSpotlightCard(
            state.dataSpotlight,
            state.dataSpotlightServiceAvailable,
            state.summary.totalEntries > 0,
            onDataSpotlightRefresh,
            state.deepScanAction,
            state.deepScanMessage,
            onDeepScanAction,
            onMoreAnalyses,
            onDeepScanMessageDismiss,
        )
    }
}
