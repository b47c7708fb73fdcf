/*
 * Builds the collapsible details card of the new-entry form. One extension works out which detail
 * sections already hold data, and another maps a focused form field to the section that contains
 * it. The disclosure composable draws a header, then one expandable row per supplied row, and
 * shows the editor only for the active section. Both the expanded flag and the active section are
 * owned by the caller, and this code only reports changes through the callbacks. Collapsing a row
 * records its section, so focus can return to that row's header once the caller clears
 * activeSection.
 */
package com.meldelia.app.feature.entry.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.model.EntryValues
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.isRatedSignificance
import com.meldelia.app.core.model.isSpecified
import com.meldelia.app.feature.entry.NewEntryFocusField

/**
 * Builds the set of sections that count as provided, so each section appears at most once.
 * WhereAndWhen cannot be read from the values, so the caller decides it through metadataWasEdited.
 * For example, notes of " " and tags of ["a"] with metadataWasEdited false give a set holding only
 * Tags.
 */
internal fun EntryValues.detailSummary(
    metadataWasEdited: Boolean
): EntryDetailsSummary {
    val sections = buildSet {
        if (!notes.isNullOrBlank()) {
            add(EntryDetailSection.Description)
        }
        if (timeGap.category.isSpecified()) {
            add(EntryDetailSection.TimeGap)
        }
        // Any one of these is enough to mark Witnesses. Values with no people, a null or blank
        // customSource and source equal to Other leave Witnesses out.
        if (people.isNotEmpty() ||
            customSource?.isNotBlank() == true ||
            source != SynchronicitySource.Other
        ) {
            add(EntryDetailSection.Witnesses)
        }
        if (tags.isNotEmpty()) {
            add(EntryDetailSection.Tags)
        }
        if (significance.isRatedSignificance()) {
            add(EntryDetailSection.Significance)
        }
        if (metadataWasEdited) {
            add(EntryDetailSection.WhereAndWhen)
        }
    }

    return EntryDetailsSummary(providedSections = sections)
}

/**
 * Lets the caller open the section that holds a focused field. Source and People share Witnesses,
 * and the date, time and location fields share WhereAndWhen. Any field not listed here yields
 * null, meaning no section needs opening.
 */
internal fun NewEntryFocusField.detailSectionForFocus(): EntryDetailSection? {
    return when (this) {
        NewEntryFocusField.Notes -> EntryDetailSection.Description
        NewEntryFocusField.TimeGap -> EntryDetailSection.TimeGap
        NewEntryFocusField.Source,
        NewEntryFocusField.People -> EntryDetailSection.Witnesses
        NewEntryFocusField.Tags -> EntryDetailSection.Tags
        NewEntryFocusField.Significance -> EntryDetailSection.Significance
        NewEntryFocusField.EventDate,
        NewEntryFocusField.EventTime,
        NewEntryFocusField.Location -> EntryDetailSection.WhereAndWhen
        else -> null
    }
}

@Composable
internal fun EntryDetailsDisclosure(
    summary: EntryDetailsSummary,
    rows: List<EntryDetailSummaryRow>,
    expanded: Boolean,
    activeSection: EntryDetailSection?,
    onExpandedChange: (Boolean) -> Unit,
    onActiveSectionChange: (EntryDetailSection?) -> Unit,
    modifier: Modifier = Modifier,
    editor: @Composable (EntryDetailSection) -> Unit
) {
    // Makes one FocusRequester for every enum entry and keeps it across recompositions. Because
    // every section has a requester, the getValue call on each row's modifier cannot fail.
    val rowFocusRequesters = remember {
        EntryDetailSection.entries.associateWith { FocusRequester() }
    }
    // Holds the name of the section whose header should get focus back. Null means no focus
    // restore is pending.
    var restoreFocusSectionName by remember { mutableStateOf<String?>(null) }

    // Once a row's editor collapses, move focus back to that row's header.
    LaunchedEffect(restoreFocusSectionName, activeSection) {
        // The name is turned back into its enum entry. A null or unmatched name ends the effect
        // with no change.
        val name = restoreFocusSectionName ?: return@LaunchedEffect
        val section = EntryDetailSection.entries.firstOrNull { it.name == name } ?: return@LaunchedEffect
        // The effect runs again whenever activeSection changes. Focus moves only after the caller
        // has actually cleared the section, and clearing the name stops the request from
        // repeating.
        if (activeSection == null) {
            rowFocusRequesters[section]?.requestFocus()
            restoreFocusSectionName = null
        }
    }

    val dimensions = LocalMeldeliaDimensions.current
    // Shows the summary's completed and total counts in one formatted string for the top header.
    val completedDetails = stringResource(
        R.string.new_entry_details_provided,
        summary.completedCount,
        summary.totalCount
    )

    MeldeliaCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp)
    ) {
        DisclosureControl(
            label = stringResource(R.string.new_entry_add_details),
            summary = completedDetails,
            expanded = expanded,
            onClickLabel = stringResource(
                if (expanded) {
                    R.string.new_entry_collapse_details_action
                } else {
                    R.string.new_entry_expand_details_action
                }
            ),
            onClick = {
                if (expanded) {
                    // Closing the whole card also clears the active section, so re-expanding it
                    // shows every row collapsed.
                    onActiveSectionChange(null)
                }
                onExpandedChange(!expanded)
            },
            modifier = Modifier.padding(horizontal = dimensions.spacing.lg)
        )

        if (expanded) {
            HorizontalDivider(color = MeldeliaColors.divider)

            // Rows are drawn in the caller's order and do not depend on the summary's sections. A
            // row is active when its section equals activeSection, so at most one editor shows
            // unless the caller supplies the same section twice.
            rows.forEachIndexed { index, row ->
                val active = row.section == activeSection
                DisclosureControl(
                    label = row.label,
                    summary = row.summary,
                    expanded = active,
                    onClickLabel = stringResource(
                        if (active) {
                            R.string.new_entry_collapse_detail_action
                        } else {
                            R.string.new_entry_expand_detail_action
                        },
                        row.label
                    ),
                    onClick = {
                        if (active) {
                            // Only closing a row sets up the focus restore. The name is stored
                            // before the callback, so the effect sees it when activeSection
                            // becomes null.
                            restoreFocusSectionName = row.section.name
                            onActiveSectionChange(null)
                        } else {
                            // Opening a different row cancels any pending restore, so focus is not
                            // pulled back to a header that was closed earlier.
                            restoreFocusSectionName = null
                            onActiveSectionChange(row.section)
                        }
                    },
                    modifier = Modifier
                        .padding(horizontal = dimensions.spacing.lg)
                        .focusRequester(rowFocusRequesters.getValue(row.section))
                )

                // The editor slot is composed only for the active row and receives that row's
                // section.
                if (active) {
                    Column(
                        modifier = Modifier.padding(
                            start = dimensions.spacing.md,
                            end = dimensions.spacing.md,
                            bottom = dimensions.spacing.md
                        ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        editor(row.section)
                    }
                }

                // Dividers go between rows only, never after the last row. An empty rows list
                // leaves only the divider under the top header.
                if (index != rows.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = dimensions.spacing.lg),
                        color = MeldeliaColors.divider
                    )
                }
            }
        }
    }
}

@Composable
private fun DisclosureControl(
    label: String,
    summary: String,
    expanded: Boolean,
    onClickLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalMeldeliaDimensions.current
    // Gives the expanded or collapsed word that is reported as the header's state description.
    val stateLabel = stringResource(
        if (expanded) R.string.new_entry_details_expanded else R.string.new_entry_details_collapsed
    )
    // Joins the label and the summary into one string for accessibility.
    val accessibleSummary = stringResource(
        R.string.new_entry_detail_accessibility_summary,
        label,
        summary
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = dimensions.minimumTouchTarget)
            .clickable(
                onClickLabel = onClickLabel,
                role = Role.Button,
                onClick = onClick
            )
            .semantics {
                // Screen readers hear the label and summary as a single description, with the
                // expanded or collapsed word reported separately as state.
                contentDescription = accessibleSummary
                stateDescription = stateLabel
                role = Role.Button
            }
            .padding(vertical = dimensions.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the text column take all width the chevron leaves, which keeps the icon
        // at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = label,
                style = MeldeliaTextStyles.cardTitle,
                color = MeldeliaColors.textPrimary
            )
            // The summary is cut to two lines with an ellipsis so that long summaries do not make
            // the header taller.
            Text(
                text = summary,
                style = MeldeliaTextStyles.caption,
                color = MeldeliaColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The chevron is only decorative, because the state is already announced through
        // stateDescription. It points right when collapsed and turns 90 degrees when expanded.
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.rotate(if (expanded) 90f else 0f),
            tint = MeldeliaColors.textSecondary
        )
    }
}
