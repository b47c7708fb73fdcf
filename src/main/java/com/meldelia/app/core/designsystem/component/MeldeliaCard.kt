/*
 * Draws a themed card: a Surface with a gradient border and a shadow drawn by a modifier, around a
 * Column that fades a highlight down behind the caller's content. A given accent only changes the
 * card when glow is also set; then the elevation rises and the shadow takes the accent's glow
 * color.
 */
package com.meldelia.app.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.colors

@Composable
fun MeldeliaCard(
    modifier: Modifier = Modifier,
    shape: Shape = LocalMeldeliaComponentShapes.current.card,
    contentPadding: PaddingValues = PaddingValues(
        LocalMeldeliaDimensions.current.standardCardPadding
    ),
    accent: MeldeliaAccent? = null,
    glow: Boolean = false,
    color: Color = MeldeliaColors.glassSurface,
    content: @Composable ColumnScope.() -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // Null when no accent is passed, so every glow branch below falls back to the default card
    // values.
    val accentColors = accent?.colors()
    // Floating elevation needs both glow and an accent; glow = true with accent = null still gives
    // card elevation.
    val elevation = if (glow && accentColors != null) {
        dimensions.elevation.floating
    } else {
        dimensions.elevation.card
    }
    // With glow, the accent's glow color wins and a missing accent falls back to the ambient
    // shadow color; without glow it is always ambient. spotColor below follows the same rule.
    val shadowColor = if (glow) accentColors?.glow ?: MeldeliaColors.cardShadowAmbient else MeldeliaColors.cardShadowAmbient
    // The border fades from top to bottom: the glass stroke, then the divider, then the stroke at
    // 40% alpha.
    val borderBrush = Brush.verticalGradient(
        colors = listOf(
            MeldeliaColors.glassStroke,
            MeldeliaColors.divider,
            MeldeliaColors.glassStroke.copy(alpha = 0.4f),
        ),
    )
    // The shadow comes from the modifier, so Surface's own tonal and shadow elevation are zero to
    // avoid a second shadow or a tint over color.
    Surface(
        modifier = modifier.shadow(
            elevation = elevation,
            shape = shape,
            ambientColor = shadowColor,
            spotColor = if (glow) accentColors?.glow ?: MeldeliaColors.cardShadowSpot else MeldeliaColors.cardShadowSpot,
        ),
        shape = shape,
        color = color,
        contentColor = MeldeliaColors.textPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(dimensions.outlineWidth, borderBrush),
    ) {
        // The background comes before the padding, so the highlight fills the whole card, padding
        // included, while only the content is inset.
        Column(
            modifier = Modifier
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            MeldeliaColors.glassHighlight,
                            Color.Transparent,
                        ),
                    ),
                )
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
