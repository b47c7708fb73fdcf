/*
 * Defines the app's dark palette as one object of colors, alpha fractions and gradient brushes.
 * Translucent variants come from base colors through copy with an alpha. Many Material-style
 * roles, such as surfaceDim, the surface containers and the fixed roles, reuse earlier values
 * instead of their own literals, so editing a base color also changes every role that points to
 * it. The brushes are built from the gradient stop colors. Object properties initialize from top
 * to bottom, so a derived value must be declared below the value it reads.
 */
package com.meldelia.app.core.designsystem.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Kotlin initializes the object once, on first access, and all callers share the same instances.
 */
object MeldeliaColors {
    /**
     * These are alpha fractions from 0 to 1. Being const, they can be used in other constant
     * expressions. For example, 0.30 maps to about 77 of 255.
     */
    const val LowIntensityAlpha: Float = 0.30f
    const val AccentContainerAlpha: Float = 0.16f
    const val SemanticGlowAlpha: Float = 0.06f
    const val SemanticBorderAlpha: Float = 0.25f
    const val PrimaryActionGlowAlpha: Float = 0.08f

    /**
     * Literals are in ARGB order, and a leading FF means fully opaque.
     */
    val onPrimary = Color(0xFF15110A)
    val primary = Color(0xFFF1C76B)
    val primaryPressed = Color(0xFFCDA96B)
    val primaryLight = Color(0xFFE8D09A)
    val primaryContainer = Color(0xFF302C28)
    val onPrimaryContainer = Color(0xFFE8D09A)
    val accentBlue = Color(0xFF89AEDD)
    val accentTeal = Color(0xFF91C9C2)
    val accentRose = Color(0xFFDFA9BA)
    val accentAmber = Color(0xFFE2BC77)
    /**
     * These apply the shared 0.16 alpha to each accent. For example, accentBlue keeps its RGB and
     * its alpha becomes about 41 of 255.
     */
    val accentBlueContainer = accentBlue.copy(alpha = AccentContainerAlpha)
    val accentTealContainer = accentTeal.copy(alpha = AccentContainerAlpha)
    val accentRoseContainer = accentRose.copy(alpha = AccentContainerAlpha)
    val accentAmberContainer = accentAmber.copy(alpha = AccentContainerAlpha)
    val functionalBlue = Color(0xFFAACBF4)
    val functionalTeal = Color(0xFFA3DCD3)
    val functionalRose = Color(0xFFEDBCCB)
    val functionalAmber = Color(0xFFF0D19A)
    val backgroundTop = Color(0xFF05070D)
    val backgroundCenter = Color(0xFF070B14)
    val backgroundBottom = Color(0xFF05070D)
    /**
     * Both scrims share one base color and differ only in alpha: 0.78 gives about 199 of 255,
     * while 0.14 gives about 36.
     */
    val backgroundArtworkScrim = Color(0xFF05070D).copy(alpha = 0.78f)
    val homeArtworkScrim = Color(0xFF05070D).copy(alpha = 0.14f)
    val glassSurface = Color(0xFF080D14).copy(alpha = 0.82f)
    val glassHighlight = Color(0xFFD9B76A).copy(alpha = 0.07f)
    val glassStroke = Color(0xFFD9B76A).copy(alpha = 0.65f)
    val navigationSurface = Color(0xFF080D14).copy(alpha = 0.94f)
    val surface = Color(0xFF0B1018)
    val surfaceRaised = Color(0xFF121923)
    val surfaceSubtle = Color(0xFF080D14)
    val textPrimary = Color(0xFFF7F0E4)
    val textSecondary = Color(0xFFB9C0CC)
    val textMuted = Color(0xFFA4ADBD)
    val outline = Color(0xFF74613F)
    val divider = Color(0xFF3C3529)
    val disabledSurface = Color(0xFF20242B)
    val disabledContent = Color(0xFF9CA4B0)
    val error = Color(0xFFFFB0B8)
    val errorContainer = Color(0xFF422630)
    /**
     * These are aliases of colors declared above. Moving one of them above its source would make
     * it read the source before it is set.
     */
    val surfaceDim = disabledSurface
    val surfaceBright = surfaceRaised
    val surfaceContainerLowest = surface
    val surfaceContainerLow = surfaceSubtle
    val surfaceContainer = surface
    val surfaceContainerHigh = surfaceRaised
    val surfaceContainerHighest = primaryContainer
    val primaryFixed = primaryContainer
    val primaryFixedDim = Color(0xFF242322)
    val onPrimaryFixed = textPrimary
    val onPrimaryFixedVariant = Color(0xFFF1C76B)
    val secondaryFixed = Color(0xFF1C304B)
    val secondaryFixedDim = Color(0xFF14263E)
    val onSecondaryFixed = textPrimary
    val onSecondaryFixedVariant = Color(0xFFAACBF4)
    val tertiaryFixed = Color(0xFF1C3638)
    val tertiaryFixedDim = Color(0xFF13282D)
    val onTertiaryFixed = textPrimary
    val onTertiaryFixedVariant = Color(0xFFA3DCD3)
    val moonHighlight = Color(0xFFFFF1D1)
    val moonMidtone = Color(0xFFB7AC91)
    val moonShadow = Color(0xFF536078)
    val moonCrater = Color(0xFF5E6678)
    /**
     * The top byte of these literals carries the alpha instead of FF, so they are translucent
     * without a copy call.
     */
    val cardShadowAmbient = Color(0x12000000)
    val cardShadowSpot = Color(0x2413271D)
    val pressedOverlay = Color(0x1F000000)
    val primaryGradientStart = Color(0xFFF1C76B)
    val primaryGradientCenter = Color(0xFFF5DDA7)
    val primaryGradientEnd = Color(0xFFD9B76A)
    val barGradientEnd = Color(0xFFE8D09A)
    val chartGrid = Color(0xFF74613F)
    val chartOrange = Color(0xFFDFA57E)
    val chartAmber = accentAmber
    val chartNeutral = Color(0xFFA4ADBD)
    /**
     * The order is the series order, with primary first. Reordering changes which color each chart
     * series gets.
     */
    val chartSeries: List<Color> = listOf(
        primary,
        accentBlue,
        accentTeal,
        accentRose,
        chartAmber,
        chartNeutral
    )
    /**
     * This 0.3 is a literal that is not linked to LowIntensityAlpha, so changing that constant
     * leaves this rail as it is.
     */
    val timelineRail = accentBlue.copy(alpha = 0.3f)
    /**
     * It follows primary, so a change to primary also moves this glow, at about 20 of 255 alpha.
     */
    val primaryActionGlow = primary.copy(alpha = PrimaryActionGlowAlpha)

    /**
     * Top and bottom share one color, so the gradient is symmetric and only the midpoint shifts to
     * backgroundCenter. The caller chooses the direction through start and end.
     */
    fun appBackgroundBrush(start: Offset, end: Offset): Brush =
        Brush.linearGradient(
            colors = listOf(backgroundTop, backgroundCenter, backgroundBottom),
            start = start,
            end = end
        )

    /**
     * The getter builds a new Brush on every read. With no bounds given, the gradient spans the
     * full width of the area being drawn.
     */
    val primaryActionBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(primaryGradientStart, primaryGradientCenter, primaryGradientEnd)
        )

    /**
     * Also rebuilt on each read. It runs from primary to a lighter gold across the filled width.
     */
    val barBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(primary, barGradientEnd)
        )
}
