package com.meldelia.app.core.designsystem.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

val LocalMeldeliaDimensions = staticCompositionLocalOf { MeldeliaDimensions() }

class MeldeliaComponentShapes(radii: MeldeliaRadii = MeldeliaRadii()) {
    val card: Shape = RoundedCornerShape(radii.card)
    val heroCard: Shape = RoundedCornerShape(radii.heroCard)
    val bottomBar: Shape = RoundedCornerShape(radii.bottomBar)
    val input: Shape = RoundedCornerShape(radii.input)
    val primaryButton: Shape = RoundedCornerShape(radii.primaryButton)
    val secondaryButton: Shape = RoundedCornerShape(radii.secondaryButton)
}

val LocalMeldeliaComponentShapes = staticCompositionLocalOf { MeldeliaComponentShapes() }

fun colors(accent: MeldeliaAccent): MeldeliaAccentColors = accent.colors()

/** At least expandedBreakpoint is Expanded, at least compactBreakpoint is Medium, else Compact. */
fun windowWidthClass(dimensions: MeldeliaDimensions, width: Dp): MeldeliaWindowWidthClass = when {
    width >= dimensions.expandedBreakpoint -> MeldeliaWindowWidthClass.Expanded
    width >= dimensions.compactBreakpoint -> MeldeliaWindowWidthClass.Medium
    else -> MeldeliaWindowWidthClass.Compact
}

fun screenPaddingFor(dimensions: MeldeliaDimensions, widthClass: MeldeliaWindowWidthClass): Dp = when (widthClass) {
    MeldeliaWindowWidthClass.Expanded -> dimensions.expandedScreenPadding
    MeldeliaWindowWidthClass.Medium -> dimensions.mediumScreenPadding
    MeldeliaWindowWidthClass.Compact -> dimensions.compactScreenPadding
}

private val MeldeliaDarkColorScheme = with(MeldeliaColors) {
    darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        background = backgroundCenter,
        onBackground = textPrimary,
        surface = surface,
        onSurface = textPrimary,
        onSurfaceVariant = textSecondary,
        outline = outline,
        outlineVariant = divider,
        error = error,
        errorContainer = errorContainer,
        surfaceDim = surfaceDim,
        surfaceBright = surfaceBright,
        surfaceContainerLowest = surfaceContainerLowest,
        surfaceContainerLow = surfaceContainerLow,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceContainerHigh,
        surfaceContainerHighest = surfaceContainerHighest,
        primaryFixed = primaryFixed,
        primaryFixedDim = primaryFixedDim,
        onPrimaryFixed = onPrimaryFixed,
        onPrimaryFixedVariant = onPrimaryFixedVariant,
        secondaryFixed = secondaryFixed,
        secondaryFixedDim = secondaryFixedDim,
        onSecondaryFixed = onSecondaryFixed,
        onSecondaryFixedVariant = onSecondaryFixedVariant,
        tertiaryFixed = tertiaryFixed,
        tertiaryFixedDim = tertiaryFixedDim,
        onTertiaryFixed = onTertiaryFixed,
        onTertiaryFixedVariant = onTertiaryFixedVariant,
    )
}

/** Meldelia is dark only. */
@Composable
fun MeldeliaTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalMeldeliaDimensions provides MeldeliaDimensions(),
        LocalMeldeliaComponentShapes provides MeldeliaComponentShapes(),
    ) {
        MaterialTheme(
            colorScheme = MeldeliaDarkColorScheme,
            typography = MeldeliaTypography,
            content = content,
        )
    }
}
