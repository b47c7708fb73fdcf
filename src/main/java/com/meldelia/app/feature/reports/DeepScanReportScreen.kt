/*
 * Renders a deep scan report screen from a DeepScanReportUiState and forwards each user action
 * through the DeepScanReportActions callbacks without changing state itself. DeepScanReportScreen
 * picks one top-level view in priority order: loading, then error, then not found, then the
 * report. ReportBody shows a metadata card followed by a block chosen by ReportStatus. For
 * completed reports, CompletedReport splits the findings into summary, metrics, expectedness,
 * supporting-entry and narrative cards, each built from ReportSection and LabelledBody. The
 * private extension functions at the end map enums to string resource ids and format numbers and
 * instants with the device locale and time zone.
 */
package com.meldelia.app.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.meldelia.app.R
import com.meldelia.app.core.analysis.deepscan.DeepScanFailure
import com.meldelia.app.core.analysis.deepscan.DeepScanFinding
import com.meldelia.app.core.analysis.deepscan.DeepScanFindingKind
import com.meldelia.app.core.analysis.deepscan.DeepScanReportContent
import com.meldelia.app.core.analysis.deepscan.ReportStatus
import com.meldelia.app.core.analysis.semantic.Expectedness
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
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

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Lays out the header and a scrolling content column, and overlays the cancel dialog when the
 * state asks for it. The column shows only the first matching branch of the when below, so a state
 * that is both loading and in error shows only the loading view.
 */
@Composable
internal fun DeepScanReportScreen(
    state: DeepScanReportUiState,
    actions: DeepScanReportActions,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(
            title = stringResource(R.string.deep_scan_report_title),
            onBack = actions.onBack,
            subtitle = stringResource(R.string.deep_scan_report_subtitle),
        )
        // Weight 1f gives this box all the height left under the header, so maxWidth is the width
        // of the real content area, not of the whole window.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // Horizontal padding follows the window width class of the available space.
            val screenPadding = dimensions.screenPaddingFor(dimensions.windowWidthClass(maxWidth))
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = screenPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // widthIn caps the column at homeTimelineMaxWidth before fillMaxWidth, so on wide
                // windows it fills only up to that cap and the Box centers it. verticalScroll
                // comes before the vertical padding, so that padding scrolls with the content
                // instead of staying fixed. The test tag lets UI tests find this scrolling
                // container.
                Column(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = dimensions.compactScreenPadding)
                        .testTag("deep_scan_report_content"),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                ) {
                    // Branches are checked in order, and an empty column results when none match
                    // and report is null.
                    when {
                        state.isLoading -> LoadingState(message = stringResource(R.string.deep_scan_report_loading))
                        // The retry action here calls onReload, not onRetry, because no report has
                        // loaded yet to retry.
                        state.hasError -> ErrorState(
                            icon = ImageVector.vectorResource(R.drawable.ic_warning),
                            title = stringResource(R.string.deep_scan_report_error_title),
                            body = stringResource(R.string.deep_scan_report_error_body),
                            actionLabel = stringResource(R.string.retry),
                            onAction = actions.onReload,
                        )
                        state.isNotFound -> ReportFinalState(
                            title = stringResource(R.string.deep_scan_report_not_found_title),
                            body = stringResource(R.string.deep_scan_report_not_found_body),
                            accent = MeldeliaAccent.Rose,
                        )
                        // The whole state is passed along with the report because ReportBody also
                        // shows the state's transient message.
                        state.report != null -> ReportBody(
                            report = state.report,
                            state = state,
                            actions = actions,
                        )
                    }
                }
            }
        }
    }

    // The dialog is emitted outside the content column, so it can appear whichever branch above is
    // showing; confirm and dismiss are only forwarded to the actions.
    if (state.showCancelConfirmation) {
        CancelReportDialog(
            onConfirm = actions.onCancelConfirm,
            onDismiss = actions.onCancelDismiss,
        )
    }
}

/**
 * Emits the metadata card, one status-specific block and an optional message straight into the
 * caller's column, so they share its spacing.lg gaps.
 */
@Composable
private fun ReportBody(
    report: DeepScanReportPresentation,
    state: DeepScanReportUiState,
    actions: DeepScanReportActions,
) {
    ReportMetadata(report)
    when (report.status) {
        // Only QUEUED and FAILED_RETRYABLE offer cancelling. Both call onCancelRequest, and the
        // confirmation dialog appears only once the caller sets showCancelConfirmation.
        ReportStatus.QUEUED -> {
            ReportProgress(
                title = stringResource(R.string.deep_scan_report_queued_title),
                body = stringResource(R.string.deep_scan_report_queued_body),
            )
            SecondaryButton(
                text = stringResource(R.string.analysis_report_cancel),
                onClick = actions.onCancelRequest,
                fullWidth = true,
            )
        }
        // attemptCount fills the running body template, so a second attempt is shown as 2.
        ReportStatus.RUNNING -> ReportProgress(
            title = stringResource(R.string.deep_scan_report_running_title),
            body = stringResource(
                R.string.deep_scan_report_running_body,
                report.attemptCount,
            ),
        )
        ReportStatus.FAILED_RETRYABLE -> RetryableReport(
            failure = report.failure,
            actions = actions,
        )
        ReportStatus.CANCELLED -> ReportFinalState(
            title = stringResource(R.string.deep_scan_report_cancelled_title),
            body = stringResource(R.string.deep_scan_report_cancelled_body),
            accent = MeldeliaAccent.Rose,
        )
        // checkNotNull throws IllegalStateException if a COMPLETE report has null content, so a
        // report must carry its content before it is marked complete.
        ReportStatus.COMPLETE -> CompletedReport(
            content = checkNotNull(report.content),
            supportingEntries = report.supportingEntries,
            isSupportingEntryAvailabilityUnknown = report.isSupportingEntryAvailabilityUnknown,
            onOpenSupportingEntry = actions.onOpenSupportingEntry,
        )
    }
    // The message is an enum mapped to a resource. The polite live region lets screen readers
    // announce it when it appears without cutting off speech already in progress.
    state.message?.let { message ->
        Text(
            text = stringResource(message.stringResource()),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            style = MeldeliaTextStyles.supportingBody,
            color = MeldeliaColors.error,
        )
    }
}

/**
 * Shown above the status block for every status, so the range, entry count, model status and
 * status label stay visible while a report is queued, running or failed.
 */
@Composable
private fun ReportMetadata(report: DeepScanReportPresentation) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Blue) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            SectionHeader(title = stringResource(R.string.deep_scan_report_details))
            // Start and end are formatted as medium dates in the device time zone, so an instant
            // close to midnight can fall on a different day on devices in different zones.
            Text(
                text = stringResource(
                    R.string.deep_scan_report_range,
                    report.analysisStart.localizedDate(),
                    report.analysisEnd.localizedDate(),
                ),
                style = MeldeliaTextStyles.body,
                color = MeldeliaColors.textPrimary,
            )
            Text(
                text = stringResource(
                    R.string.deep_scan_report_entries_analyzed,
                    report.inputEntryCount,
                ),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textSecondary,
            )
            // The when is an expression over ReportModelStatus with no else branch, so adding a
            // model status breaks compilation until it is given a string here.
            Text(
                text = stringResource(
                    when (report.modelStatus) {
                        ReportModelStatus.PENDING -> R.string.deep_scan_report_model_pending
                        ReportModelStatus.LOCAL_ONLY -> R.string.deep_scan_report_model_local
                        ReportModelStatus.GEMINI_ASSISTED -> R.string.deep_scan_report_model_assisted
                        ReportModelStatus.NOT_APPLICABLE -> R.string.deep_scan_report_model_not_applicable
                    },
                ),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textSecondary,
            )
            // The lookup is nested: the status first resolves to its own label, which is then
            // inserted into the deep_scan_report_status template.
            Text(
                text = stringResource(
                    R.string.deep_scan_report_status,
                    stringResource(report.status.stringResource()),
                ),
                style = MeldeliaTextStyles.label,
                color = MeldeliaColors.textSecondary,
            )
        }
    }
}

/**
 * Used for the queued and running states. The polite live region on the card makes changes to the
 * title or body announced, for example the move from queued to running or a new attempt count.
 */
@Composable
private fun ReportProgress(
    title: String,
    body: String,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        accent = MeldeliaAccent.Violet,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(title, style = MeldeliaTextStyles.sectionTitle, color = MeldeliaColors.textPrimary)
            Text(body, style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
        }
    }
}

/**
 * Offers both retry and cancel for a failed report. The body text depends on the failure, and a
 * null failure falls back to the generic message through reportFailureResource.
 */
@Composable
private fun RetryableReport(
    failure: DeepScanFailure?,
    actions: DeepScanReportActions,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // The amber accent sets retryable failures apart from the violet progress card and the teal
    // completed card.
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Amber) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            Text(
                text = stringResource(R.string.deep_scan_report_retryable_title),
                style = MeldeliaTextStyles.sectionTitle,
                color = MeldeliaColors.textPrimary,
            )
            Text(
                text = stringResource(failure.reportFailureResource()),
                style = MeldeliaTextStyles.body,
                color = MeldeliaColors.textSecondary,
            )
            PrimaryGradientButton(
                text = stringResource(R.string.deep_scan_retry),
                onClick = actions.onRetry,
            )
            SecondaryButton(
                text = stringResource(R.string.analysis_report_cancel),
                onClick = actions.onCancelRequest,
                fullWidth = true,
            )
        }
    }
}

/**
 * Shared by the not-found and cancelled views; it shows only text and offers no actions.
 */
@Composable
private fun ReportFinalState(
    title: String,
    body: String,
    accent: MeldeliaAccent,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = accent) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(title, style = MeldeliaTextStyles.sectionTitle, color = MeldeliaColors.textPrimary)
            Text(body, style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
        }
    }
}

/**
 * Emits a series of cards into the caller's column rather than one container, in a fixed order:
 * summary, optional top discovery, metrics and expectedness, supporting entries, five kind-based
 * narrative sections, alternatives, then limitations.
 */
@Composable
private fun CompletedReport(
    content: DeepScanReportContent,
    supportingEntries: List<SupportingEntryState>,
    isSupportingEntryAvailabilityUnknown: Boolean,
    onOpenSupportingEntry: (String) -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Teal) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(content.title, style = MeldeliaTextStyles.sectionTitle, color = MeldeliaColors.textPrimary)
            Text(content.summary, style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
        }
    }

    // singleOrNull returns null when no finding, or more than one finding, carries
    // topDiscoveryCandidateId, so two findings sharing that id suppress the top discovery card.
    // The chosen finding is still listed again in its kind's narrative section below.
    content.findings.singleOrNull { it.candidateId == content.topDiscoveryCandidateId }?.let { finding ->
        FindingNarrativeSection(
            title = R.string.deep_scan_section_top_discovery,
            findings = listOf(finding),
        )
    }

    // Both sections loop over every finding, so they are skipped together for an empty list rather
    // than drawn as header-only cards.
    if (content.findings.isNotEmpty()) {
        MetricsSection(content.findings)
        ExpectednessSection(content.findings)
    }

    // The section needs at least one entry; the unknown-availability flag on its own does not make
    // it appear.
    if (supportingEntries.isNotEmpty()) {
        SupportingEntriesSection(
            entries = supportingEntries,
            isAvailabilityUnknown = isSupportingEntryAvailabilityUnknown,
            onOpen = onOpenSupportingEntry,
        )
    }

    // Each narrative call filters findings by kind, and FindingNarrativeSection drops a section
    // whose filter matches nothing. A finding whose kind matches none of these filters appears in
    // no narrative section.
    FindingNarrativeSection(
        title = R.string.deep_scan_section_repeated_themes,
        findings = content.findings.filter {
            it.kind == DeepScanFindingKind.CROSS_THEME ||
                it.kind == DeepScanFindingKind.ATTENTION_EFFECT
        },
    )
    FindingNarrativeSection(
        title = R.string.deep_scan_section_unusual_repetitions,
        findings = content.findings.filter {
            it.kind == DeepScanFindingKind.SPECIFIC_REPETITION
        },
    )
    FindingNarrativeSection(
        title = R.string.deep_scan_section_temporal_patterns,
        findings = content.findings.filter {
            it.kind == DeepScanFindingKind.TEMPORAL_CLUSTER
        },
    )
    FindingNarrativeSection(
        title = R.string.deep_scan_section_source_context,
        findings = content.findings.filter {
            it.kind == DeepScanFindingKind.SOURCE_THEME ||
                it.kind == DeepScanFindingKind.PERSON_THEME ||
                it.kind == DeepScanFindingKind.LOCATION_THEME ||
                it.kind == DeepScanFindingKind.REPEATED_CONTEXT_ROUTINE
        },
    )
    FindingNarrativeSection(
        title = R.string.deep_scan_section_recurring_sequences,
        findings = content.findings.filter {
            it.kind == DeepScanFindingKind.RECURRING_SEQUENCE
        },
    )

    // any shows this card only when at least one finding has a non-blank alternative. The same
    // predicate then picks the findings to list, in findings order.
    if (content.findings.any { it.alternativeExplanation.isNotBlank() }) {
        ReportSection(R.string.deep_scan_section_alternatives) {
            content.findings.filter { it.alternativeExplanation.isNotBlank() }.forEach { finding ->
                LabelledBody(finding.title, finding.alternativeExplanation)
            }
        }
    }

    // Overall limitations come first, then each finding's in findings order. The emptiness check
    // runs on this list before distinct drops repeats. Example: overall [A] and findings with [A,
    // B] and [B] give [A, A, B, B], which renders as bullets A then B.
    val limitations = content.overallLimitations +
        content.findings.flatMap { finding -> finding.limitations }
    if (limitations.isNotEmpty()) {
        ReportSection(R.string.deep_scan_section_limitations) {
            limitations.distinct().forEach { limitation ->
                Text(
                    text = stringResource(R.string.deep_scan_report_bullet, limitation),
                    style = MeldeliaTextStyles.body,
                    color = MeldeliaColors.textSecondary,
                )
            }
        }
    }
}

/**
 * For each finding in list order, shows one line with observed count, sample size and supporting
 * entry count, then the optional ratio metrics, connection strength, recurrence span and
 * occurrence range.
 */
@Composable
private fun MetricsSection(findings: List<DeepScanFinding>) {
    ReportSection(R.string.deep_scan_section_connection_evidence) {
        findings.forEach { finding ->
            val metrics = finding.metrics
            LabelledBody(
                title = finding.title,
                body = stringResource(
                    R.string.deep_scan_report_observed_metric,
                    metrics.observedCount,
                    metrics.sampleSize,
                    metrics.supportingEntryCount,
                ),
            )
            // Each of the four nullable Double metrics renders only when present, with at most two
            // fraction digits; a lift of 1.23456 shows as 1.23 in an English locale.
            MetricIfPresent(R.string.deep_scan_report_percentage_metric, metrics.percentage)
            MetricIfPresent(R.string.deep_scan_report_expected_metric, metrics.expectedCount)
            MetricIfPresent(R.string.deep_scan_report_lift_metric, metrics.lift)
            MetricIfPresent(R.string.deep_scan_report_effect_metric, metrics.effectSize)
            Text(
                text = stringResource(
                    R.string.deep_scan_report_connection_strength,
                    metrics.connectionStrength,
                ),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textSecondary,
            )
            // The recurrence line is skipped when recurrenceSpanDays is null; otherwise the value
            // goes into the template as it is.
            metrics.recurrenceSpanDays?.let { days ->
                Text(
                    text = stringResource(R.string.deep_scan_report_recurrence_days, days),
                    style = MeldeliaTextStyles.supportingBody,
                    color = MeldeliaColors.textSecondary,
                )
            }
            // Reading both timestamps into locals lets the null check smart-cast them. The range
            // shows only when both ends exist, converting epoch milliseconds to a medium date and
            // short time in the device zone.
            val firstOccurrence = metrics.firstOccurrenceEpochMs
            val lastOccurrence = metrics.lastOccurrenceEpochMs
            if (firstOccurrence != null && lastOccurrence != null) {
                Text(
                    text = stringResource(
                        R.string.deep_scan_report_occurrence_range,
                        Instant.ofEpochMilli(firstOccurrence).localizedDateTime(),
                        Instant.ofEpochMilli(lastOccurrence).localizedDateTime(),
                    ),
                    style = MeldeliaTextStyles.supportingBody,
                    color = MeldeliaColors.textSecondary,
                )
            }
        }
    }
}

/**
 * label is a string resource id whose template takes the formatted number. A null value emits
 * nothing, so an absent metric leaves no blank line.
 */
@Composable
private fun MetricIfPresent(
    label: Int,
    value: Double?,
) {
    if (value == null) return
    Text(
        text = stringResource(label, value.localizedNumber()),
        style = MeldeliaTextStyles.supportingBody,
        color = MeldeliaColors.textSecondary,
    )
}

/**
 * Lists each finding's title with the text for its metrics.expectedness level, one pair per
 * finding in list order.
 */
@Composable
private fun ExpectednessSection(findings: List<DeepScanFinding>) {
    ReportSection(R.string.deep_scan_section_expectedness) {
        findings.forEach { finding ->
            LabelledBody(
                title = finding.title,
                body = stringResource(finding.metrics.expectedness.stringResource()),
            )
        }
    }
}

/**
 * Shows an optional warning, one button per supporting entry, then explanations of the entry
 * states that occur.
 */
@Composable
private fun SupportingEntriesSection(
    entries: List<SupportingEntryState>,
    isAvailabilityUnknown: Boolean,
    onOpen: (String) -> Unit,
) {
    ReportSection(R.string.deep_scan_section_supporting_entries) {
        // When availability could not be checked, a warning is announced politely and shown above
        // the buttons; the buttons still render from the states supplied.
        if (isAvailabilityUnknown) {
            Text(
                text = stringResource(R.string.deep_scan_supporting_entries_check_failed),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.functionalAmber,
            )
        }
        // Labels use 1-based positions, so the third entry is labelled 3, and the wording depends
        // on its availability state. Every entry gets a button, but enabled is true only for
        // Available entries.
        entries.forEachIndexed { index, state ->
            val label = when (state) {
                is SupportingEntryState.Available -> {
                    stringResource(R.string.deep_scan_supporting_entry, index + 1)
                }
                is SupportingEntryState.Unavailable -> {
                    stringResource(R.string.deep_scan_supporting_entry_unavailable, index + 1)
                }
                is SupportingEntryState.Unknown -> {
                    stringResource(R.string.deep_scan_supporting_entry_unknown, index + 1)
                }
            }
            SecondaryButton(
                text = label,
                onClick = { onOpen(state.entryId) },
                enabled = state is SupportingEntryState.Available,
                fullWidth = true,
            )
        }
        // The unavailable and unknown explanations each appear once, after all the buttons, and
        // only if at least one entry is in that state.
        if (entries.any { it is SupportingEntryState.Unavailable }) {
            Text(
                text = stringResource(R.string.deep_scan_supporting_entry_deleted),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textMuted,
            )
        }
        if (entries.any { it is SupportingEntryState.Unknown }) {
            Text(
                text = stringResource(R.string.deep_scan_supporting_entry_unknown_explanation),
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textMuted,
            )
        }
    }
}

/**
 * Returns before emitting anything when the list is empty, so callers can pass filtered lists
 * without producing an empty titled card. Otherwise each finding shows its title and explanation.
 */
@Composable
private fun FindingNarrativeSection(
    title: Int,
    findings: List<DeepScanFinding>,
) {
    if (findings.isEmpty()) return
    ReportSection(title) {
        findings.forEach { finding ->
            LabelledBody(finding.title, finding.explanation)
        }
    }
}

/**
 * Shared card shell for the report sections: a header from the title resource id, then the content
 * in a column spaced by spacing.sm. No accent is passed, so these cards use MeldeliaCard's
 * default.
 */
@Composable
private fun ReportSection(
    title: Int,
    content: @Composable () -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            SectionHeader(title = stringResource(title))
            content()
        }
    }
}

/**
 * Emits two Text nodes with no container of its own, so they stack inside the caller's Column and
 * follow its spacing.
 */
@Composable
private fun LabelledBody(
    title: String,
    body: String,
) {
    Text(title, style = MeldeliaTextStyles.cardTitle, color = MeldeliaColors.textPrimary)
    Text(body, style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
}

/**
 * Maps each report status to the short label used in the metadata card's status line. The when is
 * exhaustive over the enum, so a new status needs a mapping here.
 */
private fun ReportStatus.stringResource(): Int = when (this) {
    ReportStatus.QUEUED -> R.string.analysis_report_status_queued
    ReportStatus.RUNNING -> R.string.analysis_report_status_running
    ReportStatus.FAILED_RETRYABLE -> R.string.analysis_report_status_retryable
    ReportStatus.CANCELLED -> R.string.analysis_report_status_cancelled
    ReportStatus.COMPLETE -> R.string.analysis_report_status_complete
}

/**
 * The receiver is nullable, so a missing failure reason gets the generic text, as do the
 * service-unavailable, service-failure and storage cases. Only the six remaining failures have
 * their own messages.
 */
private fun DeepScanFailure?.reportFailureResource(): Int =
    when (this) {
        DeepScanFailure.NETWORK ->
            R.string.deep_scan_report_failure_network
        DeepScanFailure.TIMEOUT ->
            R.string.deep_scan_report_failure_timeout
        DeepScanFailure.QUOTA ->
            R.string.deep_scan_report_failure_quota
        DeepScanFailure.INVALID_RESPONSE ->
            R.string.deep_scan_report_failure_response
        DeepScanFailure.INTERRUPTED ->
            R.string.deep_scan_report_failure_interrupted
        DeepScanFailure.INPUT_CHANGED ->
            R.string.deep_scan_report_failure_input_changed
        null,
        DeepScanFailure.SERVICE_UNAVAILABLE,
        DeepScanFailure.SERVICE_FAILURE,
        DeepScanFailure.STORAGE,
        -> R.string.deep_scan_report_failure_generic
    }

/**
 * ENTRY_UNAVAILABLE reuses the string of the note shown under supporting entries when some are
 * unavailable.
 */
private fun DeepScanReportMessage.stringResource(): Int = when (this) {
    DeepScanReportMessage.RETRY_FAILED -> R.string.analysis_report_retry_failed
    DeepScanReportMessage.CANCEL_FAILED -> R.string.analysis_report_cancel_failed
    DeepScanReportMessage.ENTRY_UNAVAILABLE -> R.string.deep_scan_supporting_entry_deleted
}

/**
 * Maps the five expectedness levels, from very expected to highly unusual, to their semantic
 * strings.
 */
private fun Expectedness.stringResource(): Int =
    when (this) {
        Expectedness.VERY_EXPECTED ->
            R.string.semantic_expectedness_very_expected
        Expectedness.EXPECTED ->
            R.string.semantic_expectedness_expected
        Expectedness.MODERATELY_UNUSUAL ->
            R.string.semantic_expectedness_moderately_unusual
        Expectedness.UNUSUAL ->
            R.string.semantic_expectedness_unusual
        Expectedness.HIGHLY_UNUSUAL ->
            R.string.semantic_expectedness_highly_unusual
    }

/**
 * A new NumberFormat is built on each call from the current default locale, so grouping and the
 * decimal separator follow the locale; 1234.5 shows as 1,234.5 in US English and 1.234,5 in
 * German.
 */
private fun Double.localizedNumber(): String = NumberFormat
    .getNumberInstance(Locale.getDefault())
    .apply { maximumFractionDigits = 2 }
    .format(this)

/**
 * Locale and system zone are read on each call, so changes to either take effect at the next
 * recomposition.
 */
private fun Instant.localizedDate(): String = DateTimeFormatter
    .ofLocalizedDate(FormatStyle.MEDIUM)
    .withLocale(Locale.getDefault())
    .withZone(ZoneId.systemDefault())
    .format(this)

/**
 * Uses a medium date with a short time, so occurrences show to the minute, and reads locale and
 * zone on each call like localizedDate.
 */
private fun Instant.localizedDateTime(): String = DateTimeFormatter
    .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
    .withLocale(Locale.getDefault())
    .withZone(ZoneId.systemDefault())
    .format(this)
