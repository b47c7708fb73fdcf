/*
 * Builds the home screen UI in Compose from a HomeUiState and sends every user action back out
 * through callbacks. HomeScreen places HomeScreenBody in a full-size box and adds the deep-scan
 * confirmation dialog on top when the state carries one. HomeContent stacks the recent-entries
 * section and the feature cards, and it adds a data spotlight card when one is allowed.
 * DeepScanDiscoveryAction turns each deep-scan action state into a label and button and adds a
 * dismissible message row. The remaining helpers map enum values to string resources, build the
 * three metric cards with a layout chosen from the available width and font scale, and pick a
 * greeting for the time of day.
 */
package com.meldelia.app.feature.home

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.feature.analysis.DeepScanConfirmationDialog
import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.meldelia.app.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.EntryCard
import com.meldelia.app.core.ui.EntryCardDensity
import com.meldelia.app.core.ui.entryCardPresentation
import com.meldelia.app.core.ui.formatEntryTimestamp
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.feature.analysis.DeepScanActionState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.platform.LocalDensity
import com.meldelia.app.core.ui.MetricCard
import com.meldelia.app.feature.analysis.DeepScanDialog
import com.meldelia.app.core.analysis.GreetingPeriod

/**
 * Takes the whole screen state plus one callback per action and passes all but the two dialog
 * callbacks to HomeScreenBody. The confirm and dismiss callbacks go only to
 * DeepScanConfirmationDialog. Nothing here remembers whether the dialog is open: it shows exactly
 * while the state holds a dialog, so a dismiss callback must update the state for the dialog to
 * disappear.
 */
@Composable
internal fun HomeScreen(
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
    // Read once from the composition local and passed to HomeScreenBody as its first argument.
    val dimensions = LocalMeldeliaDimensions.current
    // fillMaxSize is appended to the caller's modifier, so the body takes all the space the parent
    // allows, whatever modifier is passed in.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Arguments are positional and most share the type () -> Unit, so a misordered list still
        // compiles; this order (onSettings before onAdd) differs from HomeScreen's parameters and
        // must match HomeScreenBody's.
        HomeScreenBody(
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
    // Gives null for every state except Content, so loading or error states never show the dialog,
    // even if one was pending before.
    val deepScanDialog = state.deepScanDialogOrNull()
    if (deepScanDialog != null) {
        DeepScanConfirmationDialog(
            deepScanDialog,
            onDeepScanDialogConfirm,
            onDeepScanDialogDismiss
        )
    }
}

// Dream Map shortcut: a tappable artwork tile whose glow pulses while animators are enabled.
@Composable
internal fun DreamMapShortcut(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Supplies the touch-target minimum, the top spacing and the artwork width and height used
    // below.
    val dimensions = LocalMeldeliaDimensions.current
    // With animators disabled the glow stays at full strength instead of pulsing.
    val glow = if (ValueAnimator.areAnimatorsEnabled()) {
        // With RepeatMode.Reverse the glow rises from 0 to 1 over 1800 ms and then falls back to 0
        // over another 1800 ms, so one full pulse takes 3600 ms.
        val transition = rememberInfiniteTransition(label = "Dream Map pulse")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1_800),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "Dream Map glow",
        ).value
    } else {
        // A constant 1 gives the largest scale and full opacity, the same look as the peak of the
        // pulse.
        1f
    }
    // Modifier order matters here: clickable comes before defaultMinSize and padding, so the
    // tappable area includes the top padding, and the minimum touch-target size is measured with
    // that padding included.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .testTag("home_dream_map_shortcut")
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(
                minWidth = dimensions.minimumTouchTarget,
                minHeight = dimensions.minimumTouchTarget,
            )
            .padding(top = dimensions.spacing.lg),
    ) {
        // The artwork is cropped to the fixed width and glow height from the dimensions, so
        // differently shaped images never change the tile's size.
        Image(
            painter = painterResource(R.drawable.dream_map_shortcut),
            contentDescription = stringResource(R.string.dream_world_title),
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .width(dimensions.dreamMapShortcutArtworkWidth)
                .height(dimensions.dreamMapShortcutGlowSize)
                .graphicsLayer {
                    // At glow 0 the scale is 1.0 and the alpha 0.84; at 0.5 they are 1.025 and
                    // 0.92; at 1 they are 1.05 and 1.0. Because these are graphicsLayer
                    // transforms, the pulse changes only drawing and never the measured size, so
                    // neighbouring content does not move.
                    scaleX = 1f + glow * 0.05f
                    scaleY = 1f + glow * 0.05f
                    alpha = 0.84f + glow * 0.16f
                },
        )
    }
}

/**
 * Has no wrapping layout of its own, so its pieces are laid out by the caller's layout in this
 * order: divider, section header, entries or empty state, dream-world card, patterns card, then
 * the optional spotlight card. Every action leaves through the given callbacks.
 */
@Composable
internal fun HomeContent(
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
    // Spacing values for the header column and the entry list come from here.
    val d = LocalMeldeliaDimensions.current
    HorizontalDivider(color = MeldeliaColors.divider)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the header text all the width the journal button leaves, so a long
        // title wraps and does not push the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(d.spacing.xs),
        ) {
            // Heading semantics let screen-reader users jump straight to this section.
            Text(
                text = stringResource(R.string.home_recent_entries),
                style = MeldeliaTextStyles.sectionTitle,
                color = MeldeliaColors.textPrimary,
                modifier = Modifier.semantics { heading() },
            )
            // The first count picks the plural form and the two numbers after it are the format
            // arguments. With 1 total entry and 1 this month, the "one" form is formatted with (1,
            // 1).
            Text(
                text = pluralStringResource(
                    R.plurals.redesign_home_summary,
                    state.summary.totalEntries,
                    state.summary.totalEntries,
                    state.summary.thisMonthEntries,
                ),
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.textMuted,
            )
        }
        TextButton(onClick = onJournal) {
            Text(stringResource(R.string.home_view_journal))
        }
    }
    // Only the recent list is checked. A user with saved entries but an empty recent list also
    // sees this empty state.
    if (state.recentEntries.isEmpty()) {
        EmptyState(
            ImageVector.vectorResource(R.drawable.ic_book),
            stringResource(R.string.home_empty_title),
            stringResource(R.string.dream_journal_local_body),
            accent = MeldeliaAccent.Teal,
        )
    } else {
        // The context is read once outside the loop and reused to format every card's timestamp.
        val context = LocalContext.current
        Column(verticalArrangement = Arrangement.spacedBy(d.spacing.md)) {
            // Each card is marked as analyzed when its id is in the analyzed-entry id set, and a
            // tap reports only that id to onEntrySelected.
            state.recentEntries.forEach { entry ->
                EntryCard(
                    entry = entry,
                    presentation = entryCardPresentation(
                        entry,
                        state.geminiAnalyzedEntryIds.contains(entry.id),
                    ),
                    timestamp = formatEntryTimestamp(context, entry),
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
    // The test tag lets UI tests find the dream-world card. Its button goes straight to
    // onDreamWorld.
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
                color = MeldeliaColors.functionalTeal,
            )
            Text(
                text = stringResource(R.string.dream_world_title),
                style = MeldeliaTextStyles.journalTitle,
                color = MeldeliaColors.textPrimary,
            )
            Text(
                text = stringResource(R.string.dream_world_home_body),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textSecondary,
            )
            TextButton(onClick = onDreamWorld) {
                Text(stringResource(R.string.dream_world_home_action))
            }
        }
    }
    // This card mirrors the dream-world layout with the violet accent, and its button calls
    // onDreamPatterns.
    MeldeliaCard(
        modifier = Modifier.fillMaxWidth(),
        accent = MeldeliaAccent.Violet,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(d.spacing.sm)) {
            Text(
                text = stringResource(R.string.redesign_reflect_eyebrow),
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.primary,
            )
            Text(
                text = stringResource(R.string.dream_patterns_title),
                style = MeldeliaTextStyles.journalTitle,
                color = MeldeliaColors.textPrimary,
            )
            Text(
                text = stringResource(R.string.redesign_patterns_body),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textSecondary,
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
        // When the service is available, dataSpotlight can still be null here. The third argument
        // is true once at least one entry exists, so 0 entries passes false and 1 or more passes
        // true.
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

/**
 * Every button here calls the same onAction, so the caller decides what a tap means in each state.
 * NeedsEntries, Pending, Finalizing and Unavailable show that button disabled. Running, Retryable
 * and Complete add a status line or report text before it, and Available adds a count caption.
 */
@Composable
internal fun DeepScanDiscoveryAction(
    action: DeepScanActionState,
    message: HomeDeepScanMessage?,
    onAction: () -> Unit,
    onMessageDismiss: () -> Unit
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
        when (action) {
            is DeepScanActionState.NeedsEntries -> {
                // Shown disabled, so the button works only as a label until enough entries exist.
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_needs_entries),
                    onClick = onAction,
                    enabled = false,
                    fullWidth = true
                )
                // With saved scans available, the detail line puts the remaining-entries plural
                // and the saved-scans plural into one sentence. With remaining 2 and
                // availableCount 1, each plural is chosen from its own count. With none saved,
                // only the remaining-entries text is shown.
                if (action.availableCount > 0) {
                    Text(
                        stringResource(
                            R.string.deep_scan_needs_entries_detail,
                            pluralStringResource(
                                R.plurals.deep_scan_more_entries,
                                action.remaining,
                                action.remaining
                            ),
                            pluralStringResource(
                                R.plurals.deep_scan_saved_scans,
                                action.availableCount,
                                action.availableCount
                            )
                        ),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.caption
                    )
                } else {
                    Text(
                        pluralStringResource(
                            R.plurals.deep_scan_more_entries,
                            action.remaining,
                            action.remaining
                        ),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.caption
                    )
                }
            }
            is DeepScanActionState.Buy -> SecondaryButton(
                text = stringResource(R.string.deep_scan_buy, action.formattedPrice),
                onClick = onAction,
                fullWidth = true
            )
            is DeepScanActionState.Available -> {
                // The count is used both to pick the plural form and as its format argument.
                Text(
                    pluralStringResource(R.plurals.deep_scan_available_count, action.count, action.count),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.caption
                )
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_run),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            // Pending and Finalizing have no `is` because they are matched as single values, not
            // as types with properties.
            DeepScanActionState.Pending -> SecondaryButton(
                text = stringResource(R.string.deep_scan_purchase_pending),
                onClick = onAction,
                enabled = false,
                fullWidth = true
            )
            DeepScanActionState.Finalizing -> SecondaryButton(
                text = stringResource(R.string.deep_scan_purchase_finalizing),
                onClick = onAction,
                enabled = false,
                fullWidth = true
            )
            is DeepScanActionState.Running -> {
                // Both Running and Retryable put a status line from DeepScanStateLabel above an
                // enabled button.
                DeepScanStateLabel(stringResource(R.string.deep_scan_running))
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_view_progress),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            is DeepScanActionState.Retryable -> {
                DeepScanStateLabel(stringResource(R.string.deep_scan_interrupted))
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_retry),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            is DeepScanActionState.Complete -> {
                // The title and summary come from the state as plain text, not from resources, so
                // they appear exactly as the state provides them.
                Text(
                    text = action.title,
                    color = MeldeliaColors.textPrimary,
                    style = MeldeliaTextStyles.cardTitle
                )
                Text(
                    text = action.summary,
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody
                )
                SecondaryButton(
                    text = stringResource(R.string.deep_scan_view_report),
                    onClick = onAction,
                    fullWidth = true
                )
            }
            is DeepScanActionState.Unavailable -> SecondaryButton(
                text = stringResource(R.string.deep_scan_unavailable),
                onClick = onAction,
                enabled = false,
                fullWidth = true
            )
        }
        // The message appears under whatever action state is shown. The polite live region makes
        // accessibility services announce it when it appears or changes, without interrupting
        // current speech. It stays until the caller clears message in response to
        // onMessageDismiss.
        message?.let {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The inner call is the private extension below, which returns a resource id. The
                // outer call is Compose's stringResource, which turns that id into text.
                // weight(1f) lets long text wrap while the Done button stays visible.
                Text(
                    stringResource(it.stringResource()),
                    modifier = Modifier.weight(1f),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.caption
                )
                TextButton(onClick = onMessageDismiss) { Text(stringResource(R.string.done)) }
            }
        }
    }
}

/**
 * Gives the Running and Retryable status lines one shared style, set apart from the caption-styled
 * texts.
 */
@Composable
private fun DeepScanStateLabel(text: String) {
    Text(
        text = text,
        color = MeldeliaColors.textPrimary,
        style = MeldeliaTextStyles.supportingBody,
    )
}

/**
 * Because it is used as an expression, the when must cover every HomeDeepScanMessage value, so
 * adding a message does not compile until it gets a string here. Each of the eight values maps to
 * its own resource.
 */
private fun HomeDeepScanMessage.stringResource(): Int = when (this) {
    HomeDeepScanMessage.PURCHASE_CANCELLED -> R.string.deep_scan_purchase_cancelled
    HomeDeepScanMessage.PURCHASE_UNAVAILABLE -> R.string.deep_scan_purchase_unavailable
    HomeDeepScanMessage.PURCHASE_FAILED -> R.string.deep_scan_purchase_failed
    HomeDeepScanMessage.RECONCILING_ALREADY_OWNED -> R.string.deep_scan_purchase_reconciling
    HomeDeepScanMessage.NEEDS_ENTRIES -> R.string.deep_scan_start_needs_entries
    HomeDeepScanMessage.NO_ENTITLEMENT -> R.string.deep_scan_start_no_entitlement
    HomeDeepScanMessage.START_FAILED -> R.string.deep_scan_start_failed
    HomeDeepScanMessage.RETRY_FAILED -> R.string.deep_scan_retry_failed
}

/**
 * The safe cast gives null for any state other than Content, and the safe call then skips the
 * property read.
 */
private fun HomeUiState.deepScanDialogOrNull(): DeepScanDialog? =
    (this as? HomeUiState.Content)?.deepScanDialog

/**
 * Shows the three metric cards either as equal columns or as fixed-width cards in a horizontal
 * scroll. For example, if maxWidth were 360.dp and the gap 8.dp, each column would be (360 − 16) /
 * 3 ≈ 114.7.dp and would then be compared with homeMetricMinimumWidth. In both layouts,
 * IntrinsicSize.Min height with fillMaxHeight on each card makes every card as tall as the tallest
 * one.
 */
@Composable
private fun HomeMetrics(summary: HomeSummary) {
    val dimensions = LocalMeldeliaDimensions.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Read for its fontScale, the user's text-size setting.
        val density = LocalDensity.current
        val metricGap = dimensions.spacing.sm
        // Two gaps are subtracted because three columns have two gaps between them. This must
        // match the spacedBy value in the three-column row, or the columns would not fit the width
        // measured here.
        val metricColumnWidth = (maxWidth - metricGap * 2) / 3
        // Three equal columns only when the font is not enlarged and each column stays wide enough.
        val canFitThreeColumns = density.fontScale < 1.3f &&
            metricColumnWidth >= dimensions.homeMetricMinimumWidth
        // A font scale of 1.29 can still use columns, but 1.3 or more always falls back to
        // scrolling, however wide the screen is.
        if (canFitThreeColumns) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                homeMetricItems(summary).forEach { item ->
                    MetricCard(
                        value = item.value,
                        label = item.label,
                        icon = item.icon,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        supportingText = item.supporting,
                        accent = item.accent,
                    )
                }
            }
        } else {
            // The fallback gives up equal widths: each card gets compactMetricWidth with wider
            // spacing, and the row scrolls when the cards together are wider than the screen.
            Row(
                Modifier
                    .height(IntrinsicSize.Min)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                homeMetricItems(summary).forEach { item ->
                    MetricCard(
                        value = item.value,
                        label = item.label,
                        icon = item.icon,
                        modifier = Modifier
                            .width(dimensions.compactMetricWidth)
                            .fillMaxHeight(),
                        supportingText = item.supporting,
                        accent = item.accent,
                    )
                }
            }
        }
    }
}

/**
 * Composable only because it reads string and vector resources. It always returns exactly three
 * items in a fixed order (total entries, this month, most common tag), which the three-column
 * width calculation depends on.
 */
@Composable
private fun homeMetricItems(
    summary: HomeSummary,
): List<HomeMetricItem> {
    val topTag = summary.topTag
    // With no top tag, both the value and the detail use placeholder strings in place of tag data.
    val topTagValue = topTag?.displayName ?: stringResource(R.string.metric_no_value)
    val topTagDetail = topTag?.let {
        // The tag's count both selects the plural form and fills the number, so a count of 4 is
        // formatted with the "other" form in English.
        pluralStringResource(
            id = R.plurals.metric_tag_entry_count,
            count = it.count,
            it.count,
        )
    } ?: stringResource(R.string.metric_no_tags)

    return listOf(
        HomeMetricItem(
            value = summary.totalEntries.toString(),
            label = stringResource(R.string.metric_total_entries),
            icon = ImageVector.vectorResource(R.drawable.ic_stats),
            supporting = stringResource(R.string.metric_all_time),
            accent = MeldeliaAccent.Violet,
        ),
        HomeMetricItem(
            value = summary.thisMonthEntries.toString(),
            label = stringResource(R.string.metric_this_month),
            icon = ImageVector.vectorResource(R.drawable.ic_calendar),
            supporting = null,
            accent = MeldeliaAccent.Blue,
        ),
        HomeMetricItem(
            value = topTagValue,
            label = stringResource(R.string.metric_most_common),
            icon = ImageVector.vectorResource(R.drawable.ic_tag),
            supporting = topTagDetail,
            accent = MeldeliaAccent.Rose,
        ),
    )
}

/**
 * A thin composable wrapper that resolves the id from greetingResource to text in the current
 * locale.
 */
@Composable
fun greetingForPeriod(
    period: GreetingPeriod,
): String {
    return stringResource(greetingResource(period))
}

/**
 * Not composable, so the period-to-resource mapping can be called outside composition. The when
 * expression must name all three periods, so a new GreetingPeriod fails to compile until it is
 * mapped here.
 */
fun greetingResource(
    period: GreetingPeriod,
): Int {
    return when (period) {
        GreetingPeriod.Morning -> R.string.home_greeting_morning
        GreetingPeriod.Afternoon -> R.string.home_greeting_afternoon
        GreetingPeriod.Evening -> R.string.home_greeting_evening
    }
}
