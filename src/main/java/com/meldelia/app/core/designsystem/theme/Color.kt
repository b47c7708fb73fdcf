/*
 * Maps each accent choice to a set of theme colors. The when picks accent, container and content
 * colors from MeldeliaColors, and border and glow are derived from the accent color.
 */
package com.meldelia.app.core.designsystem.theme

fun MeldeliaAccent.colors(): MeldeliaAccentColors {
    // Violet reuses primary as its content color, while the other accents take a separate
    // functional color.
    val (accentColor, containerColor, contentColor) = when (this) {
        MeldeliaAccent.Violet -> Triple(
            MeldeliaColors.primary,
            MeldeliaColors.primaryContainer,
            MeldeliaColors.primary
        )
        MeldeliaAccent.Blue -> Triple(
            MeldeliaColors.accentBlue,
            MeldeliaColors.accentBlueContainer,
            MeldeliaColors.functionalBlue
        )
        MeldeliaAccent.Rose -> Triple(
            MeldeliaColors.accentRose,
            MeldeliaColors.accentRoseContainer,
            MeldeliaColors.functionalRose
        )
        MeldeliaAccent.Teal -> Triple(
            MeldeliaColors.accentTeal,
            MeldeliaColors.accentTealContainer,
            MeldeliaColors.functionalTeal
        )
        MeldeliaAccent.Amber -> Triple(
            MeldeliaColors.accentAmber,
            MeldeliaColors.accentAmberContainer,
            MeldeliaColors.functionalAmber
        )
    }
    // Border and glow keep the accent's RGB and replace its alpha, so an opaque accent gives a 25%
    // border and a 6% glow.
    return MeldeliaAccentColors(
        accent = accentColor,
        container = containerColor,
        content = contentColor,
        border = accentColor.copy(alpha = 0.25f),
        glow = accentColor.copy(alpha = 0.06f)
    )
}
