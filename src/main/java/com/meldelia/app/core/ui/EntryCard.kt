/*
 * Draws synchronicity entries as cards in four densities (Summary, Highlight, Journal and
 * Timeline) and as timeline rows that pair a date/time gutter with a drawn rail and marker.
 * EntryCard and TimelineEntryItem are the public entry points. Both hand off to EntryCardBody,
 * which builds one content block from EntryHeading, a details section, tags and a footer. It then
 * wraps that block in a MeldeliaCard styled by density. Icon keys and accents come from
 * entryCardIconFor and are resolved to drawables by entryIconVector. timelineRailX gives the
 * horizontal position shared by the rail and the marker.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.colors
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.isDreamJournalEntry
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Tag set on the category icon's container Box in EntryIcon, so tests can find the icon even
 * though it has no content description.
 */
internal const val ENTRY_CATEGORY_ICON_TEST_TAG = "entry-category-icon"
/**
 * Tag set on the analysis marker Icon in EntryHeading, which appears only when
 * presentation.analyzedByGemini is true.
 */
internal const val GEMINI_MARKER_TEST_TAG = "gemini-analysis-marker"
/**
 * Custom semantics key through which TimelineEntryItem exposes the side of the row the rail is on,
 * as "left" or "right". It is set only when the rail is drawn.
 */
internal val TimelineRailSideKey = SemanticsPropertyKey<String>("Timeline rail side")
internal var SemanticsPropertyReceiver.timelineRailSide by TimelineRailSideKey
/**
 * Maps each SynchronicityType to the EntryCardIconKey of the same name, paired with the accent
 * from semanticAccentFor(type). The when has no else branch, so a new type needs its own branch
 * here.
 */
internal fun entryCardIconFor(type: SynchronicityType): EntryCardIcon = when (type) {
    SynchronicityType.Word -> EntryCardIcon(EntryCardIconKey.Word, semanticAccentFor(type))
    SynchronicityType.Number -> EntryCardIcon(EntryCardIconKey.Number, semanticAccentFor(type))
    SynchronicityType.Person -> EntryCardIcon(EntryCardIconKey.Person, semanticAccentFor(type))
    SynchronicityType.Thought -> EntryCardIcon(EntryCardIconKey.Thought, semanticAccentFor(type))
    SynchronicityType.Event -> EntryCardIcon(EntryCardIconKey.Event, semanticAccentFor(type))
    SynchronicityType.Media -> EntryCardIcon(EntryCardIconKey.Media, semanticAccentFor(type))
    SynchronicityType.Place -> EntryCardIcon(EntryCardIconKey.Place, semanticAccentFor(type))
    SynchronicityType.Other -> EntryCardIcon(EntryCardIconKey.Other, semanticAccentFor(type))
}

/**
 * Maps each SynchronicitySource to an icon key and the accent from semanticAccentFor(source). Tv
 * maps to the Television key. The Thought source reuses the Thought key that the Thought type also
 * uses, so both show the same drawable.
 */
internal fun entryCardIconFor(source: SynchronicitySource): EntryCardIcon = when (source) {
    SynchronicitySource.Tv -> EntryCardIcon(EntryCardIconKey.Television, semanticAccentFor(source))
    SynchronicitySource.Conversation -> EntryCardIcon(EntryCardIconKey.Conversation, semanticAccentFor(source))
    SynchronicitySource.Radio -> EntryCardIcon(EntryCardIconKey.Radio, semanticAccentFor(source))
    SynchronicitySource.Internet -> EntryCardIcon(EntryCardIconKey.Internet, semanticAccentFor(source))
    SynchronicitySource.Book -> EntryCardIcon(EntryCardIconKey.Book, semanticAccentFor(source))
    SynchronicitySource.Music -> EntryCardIcon(EntryCardIconKey.Music, semanticAccentFor(source))
    SynchronicitySource.PhysicalWorld -> EntryCardIcon(EntryCardIconKey.PhysicalWorld, semanticAccentFor(source))
    SynchronicitySource.Thought -> EntryCardIcon(EntryCardIconKey.Thought, semanticAccentFor(source))
    SynchronicitySource.Other -> EntryCardIcon(EntryCardIconKey.Other, semanticAccentFor(source))
}

/**
 * Standalone card, with an optional footer timestamp. Any density except Timeline is accepted,
 * because timeline cards take their date and time from the gutter that only TimelineEntryItem
 * draws.
 */
@Composable
fun EntryCard(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    timestamp: String,
    modifier: Modifier = Modifier,
    density: EntryCardDensity = EntryCardDensity.Summary
) {
    // require throws IllegalArgumentException during composition if Timeline density is passed, so
    // callers must route timeline rows through TimelineEntryItem.
    require(density != EntryCardDensity.Timeline) {
        "Use TimelineEntryItem so date/time remain in the external timeline gutter"
    }
    EntryCardBody(
        entry = entry,
        presentation = presentation,
        timestamp = timestamp,
        density = density,
        modifier = modifier
    )
}

/**
 * One timeline row: the gutter on the leading side, then a Timeline-density card that fills the
 * remaining width. A rail line and a circular marker are drawn behind the row. drawRail turns off
 * only the line and the semantics tag; the marker is drawn either way.
 */
@Composable
fun TimelineEntryItem(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    timeline: TimelineEntryPresentation,
    modifier: Modifier = Modifier,
    drawRail: Boolean = true
) {
    val dimensions = LocalMeldeliaDimensions.current
    val layoutDirection = LocalLayoutDirection.current
    // Half of timelineRailMarkerSize, because the value is later used as the circle's radius. The
    // marker's diameter therefore equals timelineRailMarkerSize.
    val markerSize = dimensions.timelineRailMarkerSize / 2
    // The marker takes the entry's category accent colour, so it matches the card's accent and tag
    // chips.
    val markerColor = colors(presentation.categoryIcon.accent).accent
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (drawRail) {
                    // Reports the rail side for tests and accessibility: "left" in LTR and "right"
                    // in RTL, matching the side that timelineRailX places the rail on.
                    Modifier.semantics {
                        timelineRailSide = if (layoutDirection == LayoutDirection.Ltr) "left" else "right"
                    }
                } else {
                    Modifier
                }
            )
            .drawBehind {
                // Worked out inside drawBehind from the row's measured pixel width, so the rail
                // follows the gutter in both layout directions.
                val railX = timelineRailX(
                    layoutDirection = layoutDirection,
                    totalWidth = size.width,
                    gutterWidth = dimensions.timelineGutterWidth.toPx(),
                    inset = dimensions.spacing.xs.toPx()
                )
                // The line runs the full height of the row. When drawRail is false, only the
                // marker remains on this row.
                if (drawRail) {
                    drawLine(
                        color = MeldeliaColors.timelineRail,
                        start = Offset(railX, 0f),
                        end = Offset(railX, size.height),
                        strokeWidth = dimensions.timelineRailStrokeWidth.toPx()
                    )
                }
                // The marker sits at a fixed vertical offset of spacing.xxl from the row's top. It
                // is not tied to the card's content height.
                drawCircle(
                    color = markerColor,
                    radius = markerSize.toPx(),
                    center = Offset(railX, dimensions.spacing.xxl.toPx())
                )
            },
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.Top
    ) {
        // The gutter is given exactly timelineGutterWidth, the same width timelineRailX uses. If
        // these two values differ, the rail drifts away from the gutter.
        TimelineGutter(
            timeline = timeline,
            modifier = Modifier.width(dimensions.timelineGutterWidth)
        )
        // timestamp is null here, so the card footer shows a Spacer in place of a time; the gutter
        // already shows the time.
        EntryCardBody(
            entry = entry,
            presentation = presentation,
            timestamp = null,
            density = EntryCardDensity.Timeline,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * End-aligned column holding an optional date label above a time label that is always present. Its
 * end padding keeps the labels clear of the rail and the card.
 */
@Composable
private fun TimelineGutter(timeline: TimelineEntryPresentation, modifier: Modifier = Modifier) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier.padding(end = dimensions.spacing.md),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        horizontalAlignment = Alignment.End
    ) {
        // dateLabel is nullable. When it is null, only the time is shown, for example on rows that
        // share the previous row's date.
        timeline.dateLabel?.let {
            Text(text = it, color = MeldeliaColors.textMuted, textAlign = TextAlign.End, style = MeldeliaTextStyles.caption)
        }
        Text(
            text = timeline.timeLabel,
            color = MeldeliaColors.functionalBlue,
            textAlign = TextAlign.End,
            style = MeldeliaTextStyles.label
        )
    }
}

/**
 * Shared body for all densities. It builds entryContent once and places it either in the Journal
 * layout with a date column, or in a plain padded card.
 */
@Composable
private fun EntryCardBody(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    timestamp: String?,
    density: EntryCardDensity,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalMeldeliaDimensions.current
    // This padding is used only by the non-Journal card. The Journal branch calls MeldeliaCard
    // without contentPadding.
    val cardPadding = if (density == EntryCardDensity.Highlight) {
        PaddingValues(dimensions.denseCardPadding)
    } else {
        PaddingValues(dimensions.standardCardPadding)
    }
    // The content lambda is declared before the card branches so that both the Journal layout and
    // the plain card show identical heading, details, tags and footer.
    val entryContent: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            // The matching-event summary line is hidden for dream journal entries. It is also
            // hidden in Timeline density, where EventPair shows the matching event instead.
            EntryHeading(
                entry = entry,
                presentation = presentation,
                showMatchingSummary = !entry.isDreamJournalEntry && density != EntryCardDensity.Timeline,
                titleStyle = if (density == EntryCardDensity.Journal) {
                    MeldeliaTextStyles.journalTitle
                } else {
                    MeldeliaTextStyles.cardTitle
                }
            )
            // Dream journal entries always take SummaryDetails, whatever the density, including
            // Timeline and Highlight. Only Journal density switches them to the larger body style.
            if (entry.isDreamJournalEntry) {
                SummaryDetails(
                    entry,
                    if (density == EntryCardDensity.Journal) {
                        MeldeliaTextStyles.body
                    } else {
                        MeldeliaTextStyles.supportingBody
                    }
                )
            } else when (density) {
                // Journal density uses body text and Summary uses supportingBody. Highlight shows
                // no details at all, leaving only the heading, footer and no tags.
                EntryCardDensity.Summary, EntryCardDensity.Journal -> SummaryDetails(
                    entry,
                    if (density == EntryCardDensity.Journal) MeldeliaTextStyles.body else MeldeliaTextStyles.supportingBody
                )
                EntryCardDensity.Timeline -> TimelineDetails(entry, presentation.timeGapLabel)
                EntryCardDensity.Highlight -> Unit
            }
            // For dream journal entries, a "dream" tag in any casing is dropped because the entry
            // is already labelled as a dream. For example, tags ["Dream", "lucid"] become
            // ["lucid"]. Tags on other entries are kept as they are.
            val visibleTags = entry.tags.filterNot {
                entry.isDreamJournalEntry && it.equals("dream", ignoreCase = true)
            }
            // Highlight cards never show tags, and no FlowRow is added when the filtered list is
            // empty.
            if (density != EntryCardDensity.Highlight && visibleTags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)
                ) {
                    visibleTags.forEach { tag ->
                        TagChip(text = tag, accent = presentation.categoryIcon.accent)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With a timestamp, the text takes the free width. Without one, an equal-weight
                // Spacer takes it instead, so the significance indicator stays at the trailing
                // edge in both cases.
                timestamp?.let {
                    Text(
                        text = it,
                        modifier = Modifier.weight(1f),
                        color = MeldeliaColors.textMuted,
                        style = MeldeliaTextStyles.caption
                    )
                } ?: Spacer(Modifier.weight(1f))
                if (entry.significance.shouldShowSignificanceIndicator()) {
                    SignificanceIndicator(rating = entry.significance)
                }
            }
        }
    }
    if (density == EntryCardDensity.Journal) {
        // The day and month labels are formatted in the composition's locale, so month
        // abbreviations follow the user's language.
        val locale = LocalLocale.current.platformLocale
        // The calendar date comes from the event's own zone, not the device zone, so an entry
        // shows the date on which it happened where it was recorded. ZoneId.of throws if
        // eventZoneId is not a valid zone ID.
        val date = entry.eventAt
            .atZone(ZoneId.of(entry.eventZoneId))
            .toLocalDate()
        // Journal cards use the fixed Violet accent rather than the entry's category accent.
        MeldeliaCard(
            modifier = modifier,
            accent = MeldeliaAccent.Violet
        ) {
            val dateColumn: @Composable () -> Unit = {
                Column(
                    modifier = Modifier
                        .background(
                            MeldeliaColors.primaryContainer,
                            LocalMeldeliaComponentShapes.current.input
                        )
                        .padding(dimensions.spacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Two-digit day of month; the 5th shows as "05".
                    Text(
                        text = DateTimeFormatter.ofPattern("dd", locale).format(date),
                        color = MeldeliaColors.primary,
                        style = MeldeliaTextStyles.journalTitle
                    )
                    // Abbreviated month name, uppercased with the same locale. In an English
                    // locale, March becomes "MAR".
                    Text(
                        text = DateTimeFormatter.ofPattern("MMM", locale)
                            .format(date)
                            .uppercase(locale),
                        color = MeldeliaColors.primary,
                        style = MeldeliaTextStyles.caption
                    )
                }
            }
            // At a font scale of 1.3 or more, the date column is placed above the content so the
            // enlarged text keeps the full card width. The same threshold is used in EventPair.
            val shouldStack = LocalDensity.current.fontScale >= 1.3f
            if (shouldStack) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                    horizontalAlignment = Alignment.Start
                ) {
                    dateColumn()
                    entryContent()
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                    verticalAlignment = Alignment.Top
                ) {
                    dateColumn()
                    // The weighted Box gives the content whatever width is left after the date
                    // column and the spacing.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        entryContent()
                    }
                }
            }
        }
    } else {
        // Highlight cards use the Rose accent with glow and dense padding. The other non-Journal
        // densities use the category accent and standard padding without glow.
        MeldeliaCard(
            modifier = modifier,
            contentPadding = cardPadding,
            accent = if (density == EntryCardDensity.Highlight) MeldeliaAccent.Rose else presentation.categoryIcon.accent,
            glow = density == EntryCardDensity.Highlight
        ) {
            entryContent()
        }
    }
}
/**
 * Heading row: an optional icon column, then a weighted column with the trigger title, the
 * optional matching summary and a one-line metadata caption.
 */
@Composable
private fun EntryHeading(
    entry: SynchronicityEntry,
    presentation: EntryCardPresentation,
    showMatchingSummary: Boolean,
    titleStyle: TextStyle = MeldeliaTextStyles.cardTitle
) {
    val dimensions = LocalMeldeliaDimensions.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.Top
    ) {
        // The icon column is skipped only for a dream journal entry that has no analysis. A dream
        // entry with analysis gets a column that holds only the marker.
        if (!(entry.isDreamJournalEntry && !presentation.analyzedByGemini)) Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)
        ) {
            // Dream journal entries never show the category icon.
            if (!entry.isDreamJournalEntry) EntryIcon(presentation.categoryIcon)
            if (presentation.analyzedByGemini) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_gemini_sparkle),
                    contentDescription = stringResource(R.string.entry_analyzed_by_gemini),
                    modifier = Modifier
                        .size(dimensions.entryAnalysisMarkerSize)
                        .testTag(GEMINI_MARKER_TEST_TAG),
                    tint = MeldeliaColors.functionalBlue
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
            horizontalAlignment = Alignment.Start
        ) {
            // Both the title and the matching summary are cut at two lines with an ellipsis, so
            // the card height stays bounded for long text.
            Text(
                text = entry.triggerEvent,
                color = MeldeliaColors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = titleStyle
            )
            if (showMatchingSummary) Text(
                text = entry.matchingEvent,
                color = MeldeliaColors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MeldeliaTextStyles.supportingBody
            )
            // Dream entries show the dream journal label. Other entries use the source-free format
            // when customSource is null or blank. Otherwise they use a format that starts with
            // presentation.sourceLabel, followed by the type and time-gap labels.
            Text(
                text = if (entry.isDreamJournalEntry) {
                    stringResource(R.string.dream_journal_label)
                } else entry.customSource.isNullOrBlank().let { noCustomSource ->
                    if (noCustomSource) stringResource(
                        R.string.entry_metadata_without_witness_format,
                        presentation.typeLabel,
                        presentation.timeGapLabel
                    ) else stringResource(
                        R.string.entry_metadata_format,
                        presentation.sourceLabel,
                        presentation.typeLabel,
                        presentation.timeGapLabel
                    )
                },
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.caption
            )
        }
    }
}

/**
 * Category icon drawn on a container coloured from the icon's accent. The drawable itself is
 * tinted with that accent's content colour.
 */
@Composable
private fun EntryIcon(icon: EntryCardIcon) {
    val dimensions = LocalMeldeliaDimensions.current
    val accentColors = colors(icon.accent)
    Box(
        modifier = Modifier
            .size(dimensions.functionalIconContainerSize)
            .testTag(ENTRY_CATEGORY_ICON_TEST_TAG)
            .background(
                accentColors.container,
                LocalMeldeliaComponentShapes.current.input
            ),
        contentAlignment = Alignment.Center
    ) {
        // contentDescription is null, so the icon is decorative to accessibility services; the
        // metadata caption carries the type in text.
        Icon(
            imageVector = entryIconVector(icon.key),
            contentDescription = null,
            modifier = Modifier.size(dimensions.functionalIconSize),
            tint = accentColors.content
        )
    }
}
/**
 * Resolves each icon key to a vector drawable. Some keys share a drawable: Media, Television and
 * Music use ic_media; Person and Conversation use ic_person; Place and PhysicalWorld use
 * ic_location.
 */
@Composable
private fun entryIconVector(key: EntryCardIconKey): ImageVector = when (key) {
    EntryCardIconKey.Word -> ImageVector.vectorResource(R.drawable.ic_word)
    EntryCardIconKey.Number -> ImageVector.vectorResource(R.drawable.ic_number)
    EntryCardIconKey.Person -> ImageVector.vectorResource(R.drawable.ic_person)
    EntryCardIconKey.Thought -> ImageVector.vectorResource(R.drawable.ic_mood)
    EntryCardIconKey.Event -> ImageVector.vectorResource(R.drawable.ic_calendar)
    EntryCardIconKey.Media -> ImageVector.vectorResource(R.drawable.ic_media)
    EntryCardIconKey.Place -> ImageVector.vectorResource(R.drawable.ic_location)
    EntryCardIconKey.Other -> ImageVector.vectorResource(R.drawable.ic_star)
    EntryCardIconKey.Television -> ImageVector.vectorResource(R.drawable.ic_media)
    EntryCardIconKey.Conversation -> ImageVector.vectorResource(R.drawable.ic_person)
    EntryCardIconKey.Radio -> ImageVector.vectorResource(R.drawable.ic_radio)
    EntryCardIconKey.Internet -> ImageVector.vectorResource(R.drawable.ic_public)
    EntryCardIconKey.Book -> ImageVector.vectorResource(R.drawable.ic_book)
    EntryCardIconKey.Music -> ImageVector.vectorResource(R.drawable.ic_media)
    EntryCardIconKey.PhysicalWorld -> ImageVector.vectorResource(R.drawable.ic_location)
}
/**
 * Shows up to two lines of notes, then a caption joining location and people, each part only when
 * it exists.
 */
@Composable
private fun SummaryDetails(entry: SynchronicityEntry, textStyle: TextStyle = MeldeliaTextStyles.supportingBody) {
    // For a dream journal entry, the notes are hidden when they begin with the title's text, so
    // the same text is not shown twice. Any trailing "…" is removed from the title first. For
    // example, a title of "Flying over…" hides notes that read "Flying over the sea".
    val displayedNotes = entry.notes?.takeUnless {
        entry.isDreamJournalEntry && it.startsWith(entry.triggerEvent.removeSuffix("…"))
    }
    // Null or blank notes produce no Text, so no empty line is left.
    if (!displayedNotes.isNullOrBlank()) {
        Text(
            text = displayedNotes,
            color = MeldeliaColors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = textStyle
        )
    }
    // The caption is skipped when there is neither a location nor any people. With both present,
    // location and people are joined by the optional-metadata separator, and the names within the
    // people list are joined by the person separator.
    if (entry.location != null || entry.people.isNotEmpty()) {
        Text(
            text = listOfNotNull(
                entry.location,
                entry.people.takeIf { it.isNotEmpty() }?.joinToString(stringResource(R.string.entry_person_separator))
            ).joinToString(stringResource(R.string.entry_optional_metadata_separator)),
            color = MeldeliaColors.textMuted,
            style = MeldeliaTextStyles.caption
        )
    }
}

/**
 * Timeline-only details: the trigger/matching pair, a time-gap line and the notes. The notes are
 * not line-limited here, unlike in SummaryDetails.
 */
@Composable
private fun TimelineDetails(entry: SynchronicityEntry, timeGapLabel: String) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        EventPair(entry)
        Text(
            text = stringResource(R.string.entry_time_gap_value, timeGapLabel),
            color = MeldeliaColors.textSecondary,
            style = MeldeliaTextStyles.label
        )
        // Null notes are skipped; any non-null value is shown as it is.
        entry.notes?.let {
            Text(
                text = it,
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.supportingBody
            )
        }
    }
}
/**
 * Lays out the trigger and matching events next to each other, or stacked when the card is narrow
 * or the text is enlarged.
 */
@Composable
private fun EventPair(entry: SynchronicityEntry) {
    val dimensions = LocalMeldeliaDimensions.current
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The measured maxWidth comes from BoxWithConstraints. For example, with a collapse width
        // of 280dp, a 260dp card stacks the two regions and a 320dp card shows them in a row,
        // unless fontScale is 1.3 or more.
        val collapseToColumn = maxWidth < dimensions.timelineCardCollapseWidth || fontScale >= 1.3f
        if (collapseToColumn) Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md), horizontalAlignment = Alignment.Start) {
            EventRegion(stringResource(R.string.entry_trigger_label), entry.triggerEvent, MeldeliaColors.primary)
            HorizontalDivider(color = MeldeliaColors.divider)
            EventRegion(stringResource(R.string.entry_matching_label), entry.matchingEvent, MeldeliaColors.functionalRose)
        } else Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            verticalAlignment = Alignment.Top
        ) {
            // Both regions have equal weight, so each takes half of the width that remains after
            // the divider and spacing.
            EventRegion(stringResource(R.string.entry_trigger_label), entry.triggerEvent, MeldeliaColors.primary, Modifier.weight(1f))
            VerticalDivider(color = MeldeliaColors.divider)
            EventRegion(stringResource(R.string.entry_matching_label), entry.matchingEvent, MeldeliaColors.functionalRose, Modifier.weight(1f))
        }
    }
}

/**
 * A coloured label above the event text, which is shown in full with no line limit.
 */
@Composable
private fun EventRegion(label: String, value: String, labelColor: Color, modifier: Modifier = Modifier) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = labelColor,
            style = MeldeliaTextStyles.label
        )
        Text(
            text = value,
            color = MeldeliaColors.textSecondary,
            style = MeldeliaTextStyles.supportingBody
        )
    }
}

// Keeps the spine adjacent to leading dates while maintaining identical RTL gutter geometry.
internal fun timelineRailX(
    layoutDirection: LayoutDirection,
    totalWidth: Float,
    gutterWidth: Float,
    inset: Float
): Float = if (layoutDirection == LayoutDirection.Ltr) {
    // In LTR, the rail sits inset pixels before the gutter's trailing edge. For example,
    // gutterWidth 80 and inset 8 give x = 72.
    gutterWidth - inset
} else {
    // In RTL, the gutter sits at the right edge, so the LTR position is mirrored. For example,
    // totalWidth 400, gutterWidth 80 and inset 8 give 400 − 80 + 8 = 328, which is 72 pixels from
    // the right edge.
    totalWidth - gutterWidth + inset
}
