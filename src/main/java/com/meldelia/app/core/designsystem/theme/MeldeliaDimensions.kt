package com.meldelia.app.core.designsystem.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every field has a default, so MeldeliaDimensions() gives the full base set and copy() can
 * change single values. Because it is a data class, two instances are equal only when all fields
 * match. The defaults keep compactBreakpoint (600dp) below expandedBreakpoint (840dp).
 * chipVisualHeight and starVisualSize (32dp) sit 16dp below minimumTouchTarget (48dp). The
 * chart-legend, header-action and editor-field stack breakpoints share 360dp.
 */
data class MeldeliaDimensions(
    val spacing: MeldeliaSpacing = MeldeliaSpacing(),
    val radii: MeldeliaRadii = MeldeliaRadii(),
    val elevation: MeldeliaElevation = MeldeliaElevation(),
    val compactScreenPadding: Dp = 24.dp,
    val mediumScreenPadding: Dp = 24.dp,
    val expandedScreenPadding: Dp = 32.dp,
    val compactBreakpoint: Dp = 600.dp,
    val expandedBreakpoint: Dp = 840.dp,
    val standardCardPadding: Dp = 16.dp,
    val denseCardPadding: Dp = 12.dp,
    val outlineWidth: Dp = 1.dp,
    val focusedOutlineWidth: Dp = 2.dp,
    val primaryButtonHeight: Dp = 56.dp,
    val minimumTouchTarget: Dp = 48.dp,
    val singleLineInputHeight: Dp = 56.dp,
    val multilineInputMinimumHeight: Dp = 112.dp,
    val chipVisualHeight: Dp = 32.dp,
    val starVisualSize: Dp = 32.dp,
    val emptyStateIconSize: Dp = 64.dp,
    val centerAddTarget: Dp = 64.dp,
    val bottomBarAddOverlap: Dp = 18.dp,
    val standardLogoSize: Dp = 48.dp,
    val compactLogoSize: Dp = 32.dp,
    val lunarArtworkHeight: Dp = 208.dp,
    val lunarArtworkCompactHeight: Dp = 112.dp,
    val lunarArtworkMaxWidth: Dp = 340.dp,
    val homeOrbSize: Dp = 136.dp,
    val pinnedAppBarHeight: Dp = 64.dp,
    val choiceTileWidth: Dp = 96.dp,
    val choiceTileMinimumHeight: Dp = 72.dp,
    val compactMetricWidth: Dp = 144.dp,
    val homeMetricMinimumWidth: Dp = 104.dp,
    val timelineCardCollapseWidth: Dp = 300.dp,
    val timelineGutterWidth: Dp = 72.dp,
    val timelineRailStrokeWidth: Dp = 2.dp,
    val timelineRailMarkerSize: Dp = 12.dp,
    val homeTimelineMaxWidth: Dp = 760.dp,
    val editorMaxWidth: Dp = 720.dp,
    val statsMaxWidth: Dp = 960.dp,
    val bottomBarHeight: Dp = 76.dp,
    val functionalIconSize: Dp = 24.dp,
    val dreamMapShortcutIconSize: Dp = 18.dp,
    val dreamMapShortcutGlowSize: Dp = 38.dp,
    val dreamMapShortcutArtworkWidth: Dp = 120.dp,
    val functionalIconContainerSize: Dp = 44.dp,
    val entryAnalysisMarkerSize: Dp = 12.dp,
    val chartDonutStrokeWidth: Dp = 12.dp,
    val chartDonutSize: Dp = 160.dp,
    val chartBarAreaHeight: Dp = 144.dp,
    val chartBarMaximumWidth: Dp = 72.dp,
    val chartHorizontalTrackHeight: Dp = 10.dp,
    val chartLegendStackBreakpoint: Dp = 360.dp,
    val headerActionStackBreakpoint: Dp = 360.dp,
    val editorFieldStackBreakpoint: Dp = 360.dp,
    val skeletonLineHeight: Dp = 16.dp
)

// In this file, not beside the two-argument forms, so the JVM signatures of the pairs do not clash.
fun MeldeliaDimensions.windowWidthClass(width: Dp): MeldeliaWindowWidthClass = windowWidthClass(this, width)

fun MeldeliaDimensions.screenPaddingFor(widthClass: MeldeliaWindowWidthClass): Dp = screenPaddingFor(this, widthClass)

data class MeldeliaSpacing(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 24.dp,
    val xxl: Dp = 32.dp,
    val xxxl: Dp = 48.dp,
)

data class MeldeliaRadii(
    val input: Dp = 12.dp,
    val card: Dp = 24.dp,
    val heroCard: Dp = 28.dp,
    val bottomBar: Dp = 28.dp,
    val primaryButton: Dp = 28.dp,
    val secondaryButton: Dp = 24.dp,
)

data class MeldeliaElevation(
    val card: Dp = 4.dp,
    val floating: Dp = 12.dp,
    val primaryAction: Dp = 8.dp,
)
