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

// Lays out the home screen's content inside a box with constraints: it picks padding and header
// sizes, then shows the header and the loading, error or content view for the current state.
@Composable
private fun BoxWithConstraintsScope.HomeScreenBody(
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
  // Breakpoints are checked widest first, so the first match wins; any width below
  // compactBreakpoint gets the compact padding.
  val screenPadding = when {
    maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
    maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
    else -> dimensions.compactScreenPadding
  }
  // A font scale of 1.3 or more (text at 130% or larger) counts as large text and changes both the
  // artwork height and the moon layout.
  val largeText = LocalDensity.current.fontScale >= 1.3f
  // Large text keeps the artwork compact; otherwise it scales with the available height.
  val artworkHeight = if (largeText) {
    dimensions.lunarArtworkCompactHeight
  } else {
    (maxHeight * 0.34f).coerceIn(dimensions.lunarArtworkCompactHeight, dimensions.lunarArtworkMaxWidth)
  }
  // In landscape (wider than tall) or with large text, the moon is shown separately from the
  // header artwork.
  val showSeparateMoon = maxWidth > maxHeight || largeText

  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.TopCenter
  ) {
    // widthIn caps the column before fillMaxWidth fills it, and the parent's TopCenter alignment
    // centres it on wide screens. Padding comes after verticalScroll, so it scrolls with the
    // content.
    Column(
      modifier = Modifier
        .widthIn(max = dimensions.homeTimelineMaxWidth)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = screenPadding, vertical = dimensions.spacing.xxl),
      verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xxl)
    ) {
      // The header is shown in every state, including loading and error.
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
        HomeUiState.Loading -> LoadingState(
          stringResource(R.string.home_loading),
          accent = MeldeliaAccent.Violet
        )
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
