/*
 * Builds the home screen in Compose. HomeScreenBody reads the box's maximum width and height and
 * the font scale, and from them picks the side padding, the artwork size and whether the moon logo
 * is drawn. It then stacks HomeHeader above one of a loading view, an error view or HomeContent,
 * chosen by the HomeUiState. HomeHeader draws the brand row, the date, the moon or an equal-height
 * gap, the map shortcut and a greeting card, which adds the display name only in the Content
 * state. DataSpotlightCard picks its message and buttons from the spotlight status, the service
 * availability and whether entries exist. Every user action leaves through the lambda parameters.
 */
package com.meldelia.app.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaDimensions
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.MoonHeroLogo
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
import com.meldelia.app.core.designsystem.icon.MeldeliaIcons
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.BrandHeader
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRecord
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.feature.analysis.DeepScanActionState

// Lays out the home screen's content inside a box with constraints: it picks padding and header
// sizes, then shows the header and the loading, error or content view for the current state.
@Composable
internal fun BoxWithConstraintsScope.HomeScreenBody(
  dimensions: MeldeliaDimensions,
  state: HomeUiState,
  greeting: String,
  dateLabel: String,
  onSettings: () -> Unit,
  onAdd: () -> Unit,
  onDreamWorld: () -> Unit,
  onRetry: () -> Unit,
  onEntrySelected: (String) -> Unit,
  onDataSpotlightRefresh: () -> Unit,
  onDeepScanAction: () -> Unit,
  onMoreAnalyses: () -> Unit,
  onDeepScanMessageDismiss: () -> Unit,
  onDreamPatterns: () -> Unit,
  onJournal: () -> Unit
) {
  // The breakpoints are checked from widest to narrowest, so a width that meets both gets the
  // expanded padding. For example, with breakpoints of 600dp and 840dp, a 700dp width fails the
  // first test, passes the second and gets mediumScreenPadding. A 500dp width falls through to
  // compactScreenPadding. Swapping the two branches would give every wide screen the medium
  // padding.
  val screenPadding = when {
    maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
    maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
    else -> dimensions.compactScreenPadding
  }
  // A scale of exactly 1.3 already counts as large. This one flag drives both the artwork height
  // and whether the moon is drawn. Without large text, a 700dp-tall box gives 700 × 0.34 = 238dp,
  // which is then clamped between lunarArtworkCompactHeight and lunarArtworkMaxWidth.
  val largeText = LocalDensity.current.fontScale >= 1.3f
  // Large text keeps the artwork compact; otherwise it scales with the available height.
  val artworkHeight = if (largeText) {
    dimensions.lunarArtworkCompactHeight
  } else {
    (maxHeight * 0.34f).coerceIn(dimensions.lunarArtworkCompactHeight, dimensions.lunarArtworkMaxWidth)
  }
  // The moon logo is drawn when the box is wider than it is tall, or when large text is on. A
  // portrait or exactly square box with normal text gets only a blank gap of the same height.
  val showSeparateMoon = maxWidth > maxHeight || largeText

  // The top-center alignment keeps the column centered horizontally once the box is wider than
  // homeTimelineMaxWidth.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopCenter
  ) {
    // Modifier order matters here. widthIn comes before fillMaxWidth, so the fill stops at the
    // cap. The padding comes after verticalScroll, so it sits inside the scrolling content rather
    // than around the viewport. rememberScrollState keeps the scroll position across
    // recompositions.
    Column(
      modifier = Modifier
        .widthIn(max = dimensions.homeTimelineMaxWidth)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = screenPadding, vertical = dimensions.spacing.xxl),
      verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xxl)
    ) {
      // The header is composed for every state, so the greeting, the settings button and the
      // new-entry button stay visible while loading or after an error.
      HomeHeader(
        state,
        greeting,
        dateLabel,
        onSettings,
        onAdd,
        onDreamWorld,
        artworkHeight,
        showSeparateMoon
      )
      when (state) {
        // Only the area below the header changes with the state. Loading shows a violet progress
        // message in place of content.
        HomeUiState.Loading -> LoadingState(
          stringResource(R.string.home_loading),
          accent = MeldeliaAccent.Violet
        )
        // The retry button of the error view calls onRetry directly. Nothing else in this file
        // reacts to the error.
        HomeUiState.Error -> ErrorState(
          ImageVector.vectorResource(R.drawable.ic_warning),
          stringResource(R.string.entries_error_title),
          stringResource(R.string.entries_error_body),
          stringResource(R.string.retry),
          onRetry
        )
        is HomeUiState.Content -> HomeContent(
          state,
          onEntrySelected,
          onDataSpotlightRefresh,
          onDeepScanAction,
          onMoreAnalyses,
          onDeepScanMessageDismiss,
          onDreamPatterns,
          onDreamWorld,
          onJournal
        )
      }
    }
  }
}

/*
 * Header of the home screen: the brand row with the settings button, the date label,
 * the moon artwork, the map shortcut and the greeting card.
 */
@Composable
private fun HomeHeader(
    state: HomeUiState,
    greeting: String,
    dateLabel: String,
    onSettings: () -> Unit,
    onAdd: () -> Unit,
    onDreamWorld: () -> Unit,
    artworkHeight: Dp,
    showSeparateMoon: Boolean,
) {
    // Unlike HomeScreenBody, this reads the dimensions from the composition local, so it depends
    // on the theme that provides LocalMeldeliaDimensions.
    val dimensions = LocalMeldeliaDimensions.current

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        // The circular Surface gives the settings button its outline and shadow. The inner
        // IconButton handles the click, and the icon's description is what accessibility services
        // read for it.
        BrandHeader(
            actions = {
                Surface(
                    shape = CircleShape,
                    color = MeldeliaColors.surface,
                    border = BorderStroke(dimensions.outlineWidth, MeldeliaColors.outline),
                    shadowElevation = dimensions.elevation.card,
                ) {
                    IconButton(onClick = onSettings) {
                        Icon(
                            imageVector = MeldeliaIcons.Settings,
                            contentDescription = stringResource(R.string.settings_title),
                            tint = MeldeliaColors.primary,
                        )
                    }
                }
            },
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A date label that is empty or only whitespace skips both the text and its following
            // spacer, so no gap is left above the artwork.
            if (dateLabel.isNotBlank()) {
                Text(
                    text = dateLabel,
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.caption,
                )
                Spacer(modifier = Modifier.height(dimensions.spacing.sm))
            }
            // Either branch takes up artworkHeight vertically, so the greeting card sits at the
            // same place whether or not the moon is drawn.
            if (showSeparateMoon) {
                MoonHeroLogo(modifier = Modifier.size(artworkHeight))
            } else {
                Spacer(modifier = Modifier.height(artworkHeight))
            }
            Spacer(modifier = Modifier.height(dimensions.spacing.sm))
            // The align(Start) modifier overrides the column's centered alignment for this child
            // only.
            DreamMapShortcut(
                onClick = onDreamWorld,
                modifier = Modifier.align(Alignment.Start),
            )

            // The hero card shape comes from the theme's component shapes rather than a fixed
            // value.
            val components = LocalMeldeliaComponentShapes.current
            MeldeliaCard(
                modifier = Modifier.fillMaxWidth(),
                shape = components.heroCard,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                ) {
                    Text(
                        text = stringResource(R.string.observatory_eyebrow),
                        color = MeldeliaColors.primary,
                        style = MeldeliaTextStyles.eyebrow,
                    )
                    // The safe cast gives null in the loading and error states, and a Content
                    // state can also carry a null name. In all of these cases the greeting is
                    // shown alone.
                    val content = state as? HomeUiState.Content
                    val displayName = content?.displayName
                    // The heading semantics let screen-reader users jump straight to the greeting.
                    Text(
                        text = if (displayName == null) {
                            greeting
                        } else {
                            // The greeting and the name are passed as format arguments to one
                            // localized string, so each language can order them itself.
                            stringResource(
                                R.string.home_greeting_named,
                                greeting,
                                displayName,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { heading() },
                        color = MeldeliaColors.textPrimary,
                        textAlign = TextAlign.Center,
                        style = MeldeliaTextStyles.greeting,
                    )
                    Text(
                        text = stringResource(R.string.landing_tagline),
                        modifier = Modifier.fillMaxWidth(),
                        color = MeldeliaColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = MeldeliaTextStyles.supportingBody,
                    )
                    // The same string is both the button's visible text and its explicit content
                    // description. The icon's description is null so it is not announced a second
                    // time.
                    val newEntryDescription = stringResource(R.string.navigation_new_entry)
                    PrimaryGradientButton(
                        text = newEntryDescription,
                        onClick = onAdd,
                        modifier = Modifier.semantics {
                            contentDescription = newEntryDescription
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = MeldeliaIcons.Add,
                                contentDescription = null,
                                tint = MeldeliaColors.onPrimary,
                            )
                        },
                    )
                    Text(
                        text = stringResource(R.string.observatory_private),
                        modifier = Modifier.fillMaxWidth(),
                        color = MeldeliaColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = MeldeliaTextStyles.caption,
                    )
                }
            }
        }
    }
}

// Spotlight card whose body depends on the spotlight status and service availability.
@Composable
internal fun DataSpotlightCard(
    spotlight: DataSpotlightRecord?,
    serviceAvailable: Boolean,
    hasEntries: Boolean,
    onRefresh: () -> Unit,
    deepScanAction: DeepScanActionState,
    deepScanMessage: HomeDeepScanMessage?,
    onDeepScanAction: () -> Unit,
    onMoreAnalyses: () -> Unit,
    onDeepScanMessageDismiss: () -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // The card glows only for a finished spotlight. A null spotlight compares as not equal, so it
    // gets no glow.
    MeldeliaCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("data_spotlight_card"),
        accent = MeldeliaAccent.Violet,
        glow = spotlight?.status == DataSpotlightStatus.COMPLETE,
    ) {
        // The polite live region makes accessibility services announce the new text when the
        // status changes, without cutting off current speech.
        Column(
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_gemini_sparkle),
                    contentDescription = null,
                    tint = MeldeliaColors.primary,
                )
                Text(
                    text = stringResource(id = R.string.data_spotlight_title),
                    modifier = Modifier.weight(weight = 1f),
                    color = MeldeliaColors.textPrimary,
                    style = MeldeliaTextStyles.cardTitle,
                )
            }
            // The unavailable message replaces the status view only when entries exist and there
            // is no complete result. A finished statement still shows while the service is down.
            // With no entries the status branch runs, so a null spotlight then reads as the
            // no-entries text.
            if (!serviceAvailable && hasEntries && spotlight?.status != DataSpotlightStatus.COMPLETE) {
                Text(
                    text = stringResource(R.string.data_spotlight_unavailable),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
            } else {
                // A null spotlight gives a null status. It then shows "not ready" when entries
                // exist, and "no entries" otherwise.
                when (spotlight?.status) {
                    null -> Text(
                        text = stringResource(
                            id = if (hasEntries) R.string.data_spotlight_not_ready else R.string.data_spotlight_no_entries,
                        ),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.supportingBody,
                    )
                    DataSpotlightStatus.COMPLETE -> {
                        // Inside this branch the spotlight is known to be non-null. A COMPLETE
                        // record with no statement makes requireNotNull throw
                        // IllegalArgumentException during composition, so a record must carry a
                        // statement before it is marked complete.
                        val statement = requireNotNull(spotlight.statement)
                        Text(
                            text = statement,
                            color = MeldeliaColors.textPrimary,
                            style = MeldeliaTextStyles.body,
                        )
                        Text(
                            text = stringResource(R.string.data_spotlight_generated_by_gemini),
                            color = MeldeliaColors.textMuted,
                            style = MeldeliaTextStyles.caption,
                        )
                        // The COMPLETE, FAILED and UNAVAILABLE branches all call the same
                        // onRefresh and differ only in the button label. PENDING offers no button.
                        TextButton(onClick = onRefresh) {
                            Text(text = stringResource(R.string.data_spotlight_refresh))
                        }
                    }
                    DataSpotlightStatus.PENDING -> Text(
                        text = stringResource(R.string.data_spotlight_pending),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.supportingBody,
                    )
                    DataSpotlightStatus.FAILED -> {
                        Text(
                            text = stringResource(R.string.data_spotlight_failed),
                            color = MeldeliaColors.textSecondary,
                            style = MeldeliaTextStyles.supportingBody,
                        )
                        TextButton(onClick = onRefresh) {
                            Text(text = stringResource(R.string.data_spotlight_retry))
                        }
                    }
                    DataSpotlightStatus.UNAVAILABLE -> {
                        Text(
                            text = stringResource(R.string.data_spotlight_unavailable),
                            color = MeldeliaColors.textSecondary,
                            style = MeldeliaTextStyles.supportingBody,
                        )
                        TextButton(onClick = onRefresh) {
                            Text(text = stringResource(R.string.data_spotlight_check_status))
                        }
                    }
                }
            }
            // The deep-scan action and its message are shown below whichever spotlight branch was
            // taken, including the unavailable one.
            DeepScanDiscoveryAction(
                action = deepScanAction,
                message = deepScanMessage,
                onAction = onDeepScanAction,
                onMessageDismiss = onDeepScanMessageDismiss,
            )
            // The minimum size keeps the button at least minimumTouchTarget in each dimension even
            // with short text. The explicit Button role is added to its semantics.
            TextButton(
                onClick = onMoreAnalyses,
                modifier = Modifier
                    .defaultMinSize(
                        minWidth = dimensions.minimumTouchTarget,
                        minHeight = dimensions.minimumTouchTarget,
                    )
                    .semantics { role = Role.Button },
            ) {
                Text(text = stringResource(R.string.home_more_analyses))
            }
        }
    }
}
