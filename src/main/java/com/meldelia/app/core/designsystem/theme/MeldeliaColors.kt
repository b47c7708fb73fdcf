package com.meldelia.app.core.designsystem.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object MeldeliaColors {
    /**
     * Alpha multipliers in the range 0 to 1, used with Color.copy.
     */
    const val LowIntensityAlpha: Float = 0.30f
    const val AccentContainerAlpha: Float = 0.16f
    const val SemanticGlowAlpha: Float = 0.06f
    const val SemanticBorderAlpha: Float = 0.25f
    const val PrimaryActionGlowAlpha: Float = 0.08f

    val OnPrimary = Color(0xFF15110A)
    val Primary = Color(0xFFF1C76B)
    val PrimaryPressed = Color(0xFFCDA96B)
    val PrimaryLight = Color(0xFFE8D09A)
    val PrimaryContainer = Color(0xFF302C28)
    val OnPrimaryContainer = Color(0xFFE8D09A)
    val AccentBlue = Color(0xFF89AEDD)
    val AccentTeal = Color(0xFF91C9C2)
    val AccentRose = Color(0xFFDFA9BA)
    val AccentAmber = Color(0xFFE2BC77)
    /**
     * These apply the shared 0.16 alpha to each accent. For example, AccentBlue keeps its RGB and
     * its alpha becomes about 41 of 255.
     */
    val AccentBlueContainer = AccentBlue.copy(alpha = AccentContainerAlpha)
    val AccentTealContainer = AccentTeal.copy(alpha = AccentContainerAlpha)
    val AccentRoseContainer = AccentRose.copy(alpha = AccentContainerAlpha)
    val AccentAmberContainer = AccentAmber.copy(alpha = AccentContainerAlpha)
    val FunctionalBlue = Color(0xFFAACBF4)
    val FunctionalTeal = Color(0xFFA3DCD3)
    val FunctionalRose = Color(0xFFEDBCCB)
    val FunctionalAmber = Color(0xFFF0D19A)
    val BackgroundTop = Color(0xFF05070D)
    val BackgroundCenter = Color(0xFF070B14)
    val BackgroundBottom = Color(0xFF05070D)
    val BackgroundArtworkScrim = Color(0xFF05070D).copy(alpha = 0.78f)
    val HomeArtworkScrim = Color(0xFF05070D).copy(alpha = 0.14f)
    val GlassSurface = Color(0xFF080D14).copy(alpha = 0.82f)
    val GlassHighlight = Color(0xFFD9B76A).copy(alpha = 0.07f)
    val GlassStroke = Color(0xFFD9B76A).copy(alpha = 0.65f)
    val NavigationSurface = Color(0xFF080D14).copy(alpha = 0.94f)
    val Surface = Color(0xFF0B1018)
    val SurfaceRaised = Color(0xFF121923)
    val SurfaceSubtle = Color(0xFF080D14)
    val TextPrimary = Color(0xFFF7F0E4)
    val TextSecondary = Color(0xFFB9C0CC)
    val TextMuted = Color(0xFFA4ADBD)
    val Outline = Color(0xFF74613F)
    val Divider = Color(0xFF3C3529)
    val DisabledSurface = Color(0xFF20242B)
    val DisabledContent = Color(0xFF9CA4B0)
    val Error = Color(0xFFFFB0B8)
    val ErrorContainer = Color(0xFF422630)
    /**
     * These Material surface roles alias the base tokens above, so changing a base color changes
     * every alias that points at it.
     */
    val SurfaceDim = DisabledSurface
    val SurfaceBright = SurfaceRaised
    val SurfaceContainerLowest = Surface
    val SurfaceContainerLow = SurfaceSubtle
    val SurfaceContainer = Surface
    val SurfaceContainerHigh = SurfaceRaised
    val SurfaceContainerHighest = PrimaryContainer
    val PrimaryFixed = PrimaryContainer
    val PrimaryFixedDim = Color(0xFF242322)
    val OnPrimaryFixed = TextPrimary
    val OnPrimaryFixedVariant = Color(0xFFF1C76B)
    val SecondaryFixed = Color(0xFF1C304B)
    val SecondaryFixedDim = Color(0xFF14263E)
    val OnSecondaryFixed = TextPrimary
    val OnSecondaryFixedVariant = Color(0xFFAACBF4)
    val TertiaryFixed = Color(0xFF1C3638)
    val TertiaryFixedDim = Color(0xFF13282D)
    val OnTertiaryFixed = TextPrimary
    val OnTertiaryFixedVariant = Color(0xFFA3DCD3)
    val MoonHighlight = Color(0xFFFFF1D1)
    val MoonMidtone = Color(0xFFB7AC91)
    val MoonShadow = Color(0xFF536078)
    val MoonCrater = Color(0xFF5E6678)
    val CardShadowAmbient = Color(0x12000000)
    val CardShadowSpot = Color(0x2413271D)
    val PressedOverlay = Color(0x1F000000)
    val PrimaryGradientStart = Color(0xFFF1C76B)
    val PrimaryGradientCenter = Color(0xFFF5DDA7)
    val PrimaryGradientEnd = Color(0xFFD9B76A)
    val BarGradientEnd = Color(0xFFE8D09A)
    val ChartGrid = Color(0xFF74613F)
    val ChartOrange = Color(0xFFDFA57E)
    val ChartAmber = AccentAmber
    val ChartNeutral = Color(0xFFA4ADBD)
    /**
     * The order is the series order, with Primary first. Reordering changes which color each chart
     * series gets.
     */
    val ChartSeries: List<Color> = listOf(
        Primary,
        AccentBlue,
        AccentTeal,
        AccentRose,
        ChartAmber,
        ChartNeutral
    )
    val TimelineRail = AccentBlue.copy(alpha = 0.3f)
    val PrimaryActionGlow = Primary.copy(alpha = PrimaryActionGlowAlpha)

    /**
     * Top and bottom share one color, so the gradient is symmetric and only the midpoint shifts to
     * BackgroundCenter. The caller chooses the direction through start and end.
     */
    fun appBackgroundBrush(start: Offset, end: Offset): Brush =
        Brush.linearGradient(
            colors = listOf(BackgroundTop, BackgroundCenter, BackgroundBottom),
            start = start,
            end = end
        )

    /**
     * A getter, so every read builds a new Brush. The default horizontal range spans the full
     * width of whatever the brush fills.
     */
    val PrimaryActionBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(PrimaryGradientStart, PrimaryGradientCenter, PrimaryGradientEnd)
        )

    /**
     * Also rebuilt on each read. It runs from Primary to a lighter gold across the filled width.
     */
    val BarBrush: Brush
        get() = Brush.horizontalGradient(
            colors = listOf(Primary, BarGradientEnd)
        )
}
