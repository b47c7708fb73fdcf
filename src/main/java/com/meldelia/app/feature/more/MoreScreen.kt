/*
 * Builds the "More" tab as one scrollable, width-capped column of navigation cards, an
 * export/import data card and an about card, and shows a confirmation dialog on top when an import
 * is waiting for approval. MoreScreen does not load or change any data itself: it only reads
 * MoreUiState and forwards taps to the callbacks it receives. transferStatusText turns the state's
 * progress, result or error into one status line. MoreMenuRow draws each tappable row and handles
 * its disabled look. ImportConfirmationDialog makes sure only one answer per pending import
 * reaches the caller.
 */
package com.meldelia.app.feature.more

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.MoonHeroLogo
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.BrandHeader
import com.meldelia.app.core.ui.SectionHeader

/**
 * Stateless entry point: every click is passed straight to a callback, and the export/import rows,
 * the status line and the dialog depend only on the MoreUiState passed in. Both the header row and
 * the Profile card call onProfile.
 */
@Composable
fun MoreScreen(
    displayName: String?,
    onProfile: () -> Unit,
    onStats: () -> Unit,
    onMyEntries: () -> Unit = {},
    onPatterns: () -> Unit = {},
    onPurchasesReports: () -> Unit = {},
    onSettings: () -> Unit = {},
    onHelp: () -> Unit = {},
    modifier: Modifier = Modifier,
    state: MoreUiState = MoreUiState(),
    onExportEntries: () -> Unit = {},
    onImportEntries: () -> Unit = {},
    onConfirmImport: () -> Unit = {},
    onCancelImport: () -> Unit = {},
    onDreamPatterns: () -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on context, so the package manager is queried once per context and not on every
    // recomposition.
    val versionName = remember(context) { context.applicationVersionName() }
    val dimensions = LocalMeldeliaDimensions.current
    // Resolved here, in composable scope, because transferStatusText reads string resources; null
    // means no status line is shown.
    val transferStatus = state.transferStatusText()
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The expanded check comes first, so a width that meets both thresholds gets the expanded
        // padding. A width under compactBreakpoint falls through to the compact padding.
        val screenPadding = when {
            maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
            maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
            else -> dimensions.compactScreenPadding
        }
        // TopCenter centers the width-capped column horizontally when the screen is wider than
        // homeTimelineMaxWidth.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // widthIn comes before fillMaxWidth, so the column fills the width only up to the cap.
            // Padding comes after verticalScroll, so it is applied inside the scrolling content
            // and scrolls with it.
            Column(
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xxl),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.widthIn(max = dimensions.homeTimelineMaxWidth).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = screenPadding, vertical = dimensions.spacing.xxl),
            ) {
        BrandHeader()
        Text(
            text = stringResource(R.string.navigation_more),
            color = MeldeliaColors.textPrimary,
            style = MeldeliaTextStyles.screenTitle,
            modifier = Modifier.semantics { heading() },
        )
        Row(Modifier.fillMaxWidth().clickable { onProfile() }, horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md), verticalAlignment = Alignment.CenterVertically) {
            MoonHeroLogo(modifier = Modifier.size(dimensions.emptyStateIconSize))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
                // A null name shows the localized "unnamed" placeholder instead.
                Text(displayName ?: stringResource(R.string.profile_unnamed), color = MeldeliaColors.textPrimary, style = MeldeliaTextStyles.sectionTitle)
                Text(stringResource(R.string.profile_edit_prompt), color = MeldeliaColors.textSecondary, style = MeldeliaTextStyles.caption)
            }
            // Decorative chevron; the row's text carries the meaning for accessibility.
            Icon(ImageVector.vectorResource(R.drawable.ic_chevron_right), contentDescription = null, tint = MeldeliaColors.textMuted)
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_person,
                title = stringResource(R.string.profile_title),
                onClick = onProfile,
                accent = MeldeliaAccent.Teal,
            )
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_stats,
                title = stringResource(R.string.navigation_stats),
                onClick = onStats,
                accent = MeldeliaAccent.Blue,
            )
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_list,
                title = stringResource(R.string.more_my_entries),
                onClick = onMyEntries,
                accent = MeldeliaAccent.Violet,
            )
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_insights,
                title = stringResource(R.string.dream_patterns_title),
                onClick = onDreamPatterns,
                accent = MeldeliaAccent.Teal,
            )
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_insights,
                title = stringResource(R.string.patterns_title),
                onClick = onPatterns,
                accent = MeldeliaAccent.Blue,
            )
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_bolt,
                title = stringResource(R.string.purchases_reports_title),
                onClick = onPurchasesReports,
                accent = MeldeliaAccent.Amber,
            )
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_settings,
                title = stringResource(R.string.more_settings),
                onClick = onSettings,
                accent = MeldeliaAccent.Violet,
            )
        }
        MeldeliaCard(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = dimensions.spacing.lg),
        ) {
            MoreMenuRow(
                icon = R.drawable.ic_help,
                title = stringResource(R.string.more_help),
                onClick = onHelp,
                accent = MeldeliaAccent.Amber,
            )
        }
        // Export and import share one card, with the disclosure text and dividers between them.
        // The status line is appended only while there is something to report.
        MeldeliaCard(Modifier.fillMaxWidth(), accent = MeldeliaAccent.Teal) {
            SectionHeader(
                title = stringResource(R.string.more_your_data),
                modifier = Modifier.padding(bottom = dimensions.spacing.sm),
            )
            // Export and import are disabled while a transfer runs or while an import confirmation
            // is pending, so a second operation cannot start on top of either one.
            MoreMenuRow(
                icon = R.drawable.ic_file_download,
                title = stringResource(R.string.more_export_entries),
                enabled = !state.isBusy && state.confirmation == null,
                onClick = onExportEntries,
                accent = MeldeliaAccent.Blue,
            )
            Text(
                text = stringResource(R.string.redesign_export_disclosure),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textSecondary,
                modifier = Modifier.padding(bottom = dimensions.spacing.lg),
            )
            HorizontalDivider(color = MeldeliaColors.divider)
            MoreMenuRow(
                icon = R.drawable.ic_file_upload,
                title = stringResource(R.string.more_import_entries),
                enabled = !state.isBusy && state.confirmation == null,
                onClick = onImportEntries,
                accent = MeldeliaAccent.Teal,
            )
            // Shown for progress, a result or an error; transferStatusText decides which of these
            // wins.
            if (transferStatus != null) {
                HorizontalDivider(color = MeldeliaColors.divider)
                // The polite live region makes screen readers announce status changes without
                // interrupting current speech.
                Text(
                    text = transferStatus,
                    color = if (state.error != null) MeldeliaColors.error else MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = dimensions.spacing.md)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        MeldeliaCard(Modifier.fillMaxWidth(), accent = MeldeliaAccent.Blue) {
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_info),
                    contentDescription = null,
                    tint = MeldeliaColors.functionalBlue,
                )
                SectionHeader(title = stringResource(R.string.about_meldelia_title))
                Text(
                    text = stringResource(R.string.about_meldelia_body),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.body,
                )
                // The version name, or the "unknown" fallback from applicationVersionName, is
                // formatted into the version label.
                Text(
                    text = stringResource(R.string.about_meldelia_version, versionName),
                    color = MeldeliaColors.textMuted,
                    style = MeldeliaTextStyles.label,
                )
            }
        }
            }
        }
    }
    // Placed outside the layout box so it appears as a dialog over the whole screen. It stays
    // composed for as long as state.confirmation is non-null.
    state.confirmation?.let { confirmation ->
        ImportConfirmationDialog(
            confirmation = confirmation,
            onConfirm = onConfirmImport,
            onCancel = onCancelImport,
        )
    }
}

/**
 * The checks run in order: progress, then result, then error. Example: if progress is Importing
 * and result is also set, the "importing" text is returned and the result is ignored. Each inner
 * when covers all cases of its type, so every non-null field yields a string.
 */
@Composable
private fun MoreUiState.transferStatusText(): String? = when {
    progress != null -> when (progress) {
        MoreTransferProgress.Exporting -> stringResource(R.string.more_exporting_entries)
        MoreTransferProgress.CheckingImport -> stringResource(R.string.more_checking_import)
        MoreTransferProgress.Importing -> stringResource(R.string.more_importing_entries)
    }
    // Imported passes its two counts in the order imported, then skipped. For example, imported =
    // 3 and skipped = 2 fill the format's first and second arguments with 3 and 2. NothingNew
    // passes only the skipped count.
    result != null -> when (result) {
        is MoreTransferResult.Exported -> stringResource(
            R.string.more_exported_entries,
            result.count,
        )

        is MoreTransferResult.Imported -> stringResource(
            R.string.more_imported_entries,
            result.imported,
            result.skipped,
        )

        is MoreTransferResult.NothingNew -> stringResource(
            R.string.more_no_new_entries,
            result.skipped,
        )
    }
    // First picks a resource id from the error, then resolves it with a single stringResource
    // call.
    error != null -> stringResource(
        when (error) {
            MoreTransferError.ReadDocument -> R.string.more_archive_read_error
            MoreTransferError.WriteDocument -> R.string.more_archive_write_error
            MoreTransferError.InvalidArchive -> R.string.more_archive_invalid_error
            MoreTransferError.UnsupportedArchive -> R.string.more_archive_unsupported_error
            MoreTransferError.EntryLimitExceeded -> R.string.more_archive_entry_limit_error
            MoreTransferError.ArchiveSizeLimitExceeded -> R.string.more_archive_size_limit_error
            MoreTransferError.Storage -> R.string.more_archive_storage_error
        },
    )
    else -> null
}

/**
 * Asks the user to approve an import, showing the confirmation's newCount and skippedCount.
 */
@Composable
private fun ImportConfirmationDialog(
    confirmation: ImportConfirmation,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Only the first confirm, cancel or dismiss per confirmation takes effect.
    var actionTaken by remember(confirmation) { mutableStateOf(false) }
    // The flag is set before the action runs, so a second tap arriving during or after the
    // callback returns early. Because actionTaken is remembered per confirmation, a new
    // ImportConfirmation object starts again with both buttons enabled.
    fun runOnce(action: () -> Unit) {
        if (actionTaken) return
        actionTaken = true
        action()
    }
    // A back press or an outside tap is routed through runOnce as a cancel, so it counts as the
    // single allowed answer.
    AlertDialog(
        onDismissRequest = { runOnce(onCancel) },
        confirmButton = {
            TextButton(onClick = { runOnce(onConfirm) }, enabled = !actionTaken) {
                Text(stringResource(R.string.more_import_archive))
            }
        },
        dismissButton = {
            TextButton(onClick = { runOnce(onCancel) }, enabled = !actionTaken) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(stringResource(R.string.more_import_confirmation_title)) },
        text = {
            Text(
                text = stringResource(
                    R.string.more_import_confirmation_body,
                    confirmation.newCount,
                    confirmation.skippedCount,
                ),
                style = MeldeliaTextStyles.body,
            )
        },
    )
}

/**
 * One menu row: a leading icon, a title that takes the remaining width, and an optional trailing
 * element. With onClick null and enabled true, the row is plain text that does nothing on tap.
 */
@Composable
private fun MoreMenuRow(
    icon: Int,
    title: String,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    accent: MeldeliaAccent = MeldeliaAccent.Violet,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val contentColor = if (enabled) MeldeliaColors.primary else MeldeliaColors.disabledContent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (enabled && onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .alpha(if (enabled) 1f else 0.58f)
            .semantics(mergeDescendants = true) {
                if (!enabled) disabled()
            }
            .padding(vertical = dimensions.spacing.md),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Positional arguments: the vector, a null description (the title says the same), the size
        // modifier and the tint, which switches to the disabled color when the row is disabled.
        Icon(
            ImageVector.vectorResource(icon),
            null,
            Modifier.size(dimensions.functionalIconSize),
            contentColor,
        )
        Text(
            title,
            Modifier.weight(1f),
            color = MeldeliaColors.textPrimary,
            style = MeldeliaTextStyles.body,
        )
        // A chevron appears whenever a handler exists, even if the row is disabled. A disabled row
        // with no handler shows the "coming soon" label instead. An enabled row with no handler
        // has no trailing element.
        if (onClick != null) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_chevron_right),
                null,
                tint = if (enabled) MeldeliaColors.textMuted else MeldeliaColors.disabledContent,
            )
        } else if (!enabled) {
            Text(
                text = stringResource(R.string.more_coming_soon),
                color = MeldeliaColors.textMuted,
                style = MeldeliaTextStyles.caption,
            )
        }
    }
}

/**
 * Looks up this app's own package with no extra flags. A null versionName falls back to the
 * localized "unknown version" text, so the about card always gets a string to show.
 */
private fun Context.applicationVersionName(): String =
    packageManager.getPackageInfo(packageName, 0).versionName
        ?: getString(R.string.about_meldelia_version_unknown)
