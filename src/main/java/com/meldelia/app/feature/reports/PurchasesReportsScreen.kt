/*
 * Draws the purchases and reports screen from a PurchasesReportsUiState, showing a loading view,
 * an error panel or the purchase content. A fixed header sits above a scrolling column whose width
 * is capped and whose side padding depends on the space available. The content is two cards: the
 * deep-scan balance with the catalog state, and the reconciliation status with its buttons. Every
 * user action goes out through the PurchasesReportsActions callbacks. The only state kept here is
 * the scroll position.
 */
package com.meldelia.app.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.core.ui.SectionHeader

/**
 * Entry composable: the header stays pinned and only the area below it scrolls, so the back button
 * stays visible however long the content is.
 */
@Composable
fun PurchasesReportsScreen(
    state: PurchasesReportsUiState,
    actions: PurchasesReportsActions,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.purchases_reports_title),
            onBack = actions.onBack,
            subtitle = stringResource(R.string.purchases_reports_subtitle),
        )
        // weight(1f) gives this box only the height left under the header, so the inner column
        // scrolls inside that space instead of pushing the layout past the screen;
        // BoxWithConstraints supplies the maxWidth read next.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The measured maxWidth goes through windowWidthClass, and its result picks the side
            // padding, so the padding follows the space this box gets rather than a fixed value.
            val columnWidth = windowWidthClass(dimensions, maxWidth)
            val contentPadding = screenPaddingFor(dimensions, columnWidth)
            Box(
                modifier = Modifier.fillMaxSize().padding(horizontal = contentPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // widthIn comes before fillMaxWidth, so filling stops at homeTimelineMaxWidth and
                // the outer TopCenter box centres the column on wide windows. verticalScroll comes
                // before the vertical padding, so that padding scrolls with the content.
                Column(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = dimensions.compactScreenPadding)
                        .testTag("purchases_reports_content"),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Loading and Error are matched as single values, while Content uses an is
                    // check so the smart-cast state can be passed to PurchasesReportsContent.
                    when (state) {
                        PurchasesReportsUiState.Loading -> LoadingState(
                            message = stringResource(R.string.purchases_reports_loading),
                            accent = MeldeliaAccent.Violet,
                        )
                        // The error retry reuses onReconcile and the same label as the check
                        // button in the content view, so both paths fire the same action.
                        PurchasesReportsUiState.Error -> ErrorState(
                            icon = ImageVector.vectorResource(R.drawable.ic_warning),
                            title = stringResource(R.string.purchases_reports_error_title),
                            body = stringResource(R.string.purchases_reports_error_body),
                            actionLabel = stringResource(R.string.purchases_reports_check),
                            onAction = actions.onReconcile,
                        )
                        is PurchasesReportsUiState.Content -> PurchasesReportsContent(state = state, actions = actions)
                    }
                }
            }
        }
    }
}

@Composable
private fun PurchasesReportsContent(
    state: PurchasesReportsUiState.Content,
    actions: PurchasesReportsActions,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(accent = MeldeliaAccent.Violet, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            SectionHeader(
                title = stringResource(R.string.purchases_reports_balance_title),
            )
            // The count is passed twice: once to pick the plural form and once as the format
            // argument, so 1 picks the singular form with 1 filled in and 3 picks the plural form
            // with 3.
            Text(
                text = pluralStringResource(
                    R.plurals.purchases_reports_available_scans,
                    state.availableDeepScans,
                    state.availableDeepScans,
                ),
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.sectionTitle,
            )
            // The reserved line only shows for a positive count; zero hides it instead of showing
            // a zero-count sentence.
            if (state.reservedDeepScans > 0) {
                Text(
                    text = pluralStringResource(
                        R.plurals.purchases_reports_reserved_scans,
                        state.reservedDeepScans,
                        state.reservedDeepScans,
                    ),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
            }
            // The pending and finalizing flags are checked separately, so both amber lines can
            // show together or neither can.
            if (state.isPurchasePending) {
                PurchaseStateText(stringResource(R.string.deep_scan_purchase_pending))
            }
            if (state.isFinalizingPurchase) {
                PurchaseStateText(stringResource(R.string.deep_scan_purchase_finalizing))
            }
            Text(
                text = when (state.catalogAvailability) {
                    // checkNotNull makes a price a requirement whenever the catalog is AVAILABLE;
                    // a null formattedPrice with that value throws IllegalStateException while
                    // composing.
                    ReportCatalogAvailability.AVAILABLE -> stringResource(
                        R.string.purchases_reports_catalog_available,
                        checkNotNull(state.formattedPrice),
                    )
                    ReportCatalogAvailability.BILLING_UNAVAILABLE -> stringResource(
                        R.string.purchases_reports_billing_unavailable,
                    )
                    ReportCatalogAvailability.PRODUCT_UNAVAILABLE -> stringResource(
                        R.string.purchases_reports_product_unavailable,
                    )
                },
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.supportingBody,
            )
        }
    }

    MeldeliaCard(accent = MeldeliaAccent.Blue, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            SectionHeader(
                title = stringResource(R.string.purchases_reports_reconcile_title),
            )
            Text(
                text = stringResource(R.string.purchases_reports_reconcile_body),
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.body,
            )
            // IDLE maps to null, so no status line is composed until reconciliation has been asked
            // for; the polite live region lets screen readers announce later status changes
            // without interrupting.
            reconciliationText(state.reconciliationStatus)?.let { status ->
                Text(
                    text = status,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (state.reconciliationStatus == PurchaseReconciliationStatus.FAILED) {
                        MeldeliaColors.error
                    } else {
                        MeldeliaColors.textSecondary
                    },
                    style = MeldeliaTextStyles.supportingBody,
                )
            }
            // Each button has weight 1f, so the two split the row's width equally, minus the small
            // spacing.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryButton(
                    text = stringResource(R.string.purchases_reports_check),
                    onClick = actions.onReconcile,
                    modifier = Modifier.weight(1f),
                    fullWidth = true,
                )
                SecondaryButton(
                    text = stringResource(R.string.analysis_history_title),
                    onClick = actions.onHistory,
                    modifier = Modifier.weight(1f),
                    fullWidth = true,
                )
            }
        }
    }
}

/**
 * Amber label used for changes in purchase progress; its polite live region lets screen readers
 * announce the pending or finalizing text when it appears.
 */
@Composable
private fun PurchaseStateText(text: String) {
    Text(
        text = text,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = MeldeliaColors.functionalAmber,
        style = MeldeliaTextStyles.label,
    )
}

@Composable
private fun reconciliationText(status: PurchaseReconciliationStatus): String? = when (status) {
    PurchaseReconciliationStatus.IDLE -> null
    PurchaseReconciliationStatus.REQUESTED -> stringResource(R.string.purchases_reports_reconcile_requested)
    PurchaseReconciliationStatus.RECONCILING -> stringResource(R.string.purchases_reports_reconciling)
    PurchaseReconciliationStatus.FAILED -> stringResource(R.string.purchases_reports_reconcile_failed)
}
