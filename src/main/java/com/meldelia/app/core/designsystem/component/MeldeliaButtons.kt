/*
 * Two Compose buttons draw themed tappable surfaces: a gradient primary action and an outlined
 * secondary action. Each reads dimensions and shapes from composition locals and keeps its own
 * MutableInteractionSource, so press state can drive the visuals. Colors are picked from the
 * enabled and pressed flags before one modifier chain is built, in which size constraints come
 * first, then drawing and clipping, then click handling and semantics. Disabled buttons keep their
 * size, switch to disabled colors, ignore clicks and report disabled in semantics.
 */
package com.meldelia.app.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

/**
 * Fills the width by default. When enabled it paints the primary action brush, and press feedback
 * is an overlay box drawn over that brush rather than a change of background color.
 */
@Composable
fun PrimaryGradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
    fullWidth: Boolean = true,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val shape = LocalMeldeliaComponentShapes.current.primaryButton
    // The source is remembered so it survives recomposition; clickable reports presses into it and
    // collectIsPressedAsState turns them into state that recomposes this button.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val widthModifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier
    // This color is painted only when disabled, because the enabled branch of the background uses
    // the brush, so Transparent here is never drawn.
    val surfaceColor = if (enabled) Color.Transparent else MeldeliaColors.disabledSurface
    val labelColor = if (enabled) MeldeliaColors.onPrimary else MeldeliaColors.disabledContent

    Box(
        modifier = modifier
            .then(widthModifier)
            .defaultMinSize(
                minWidth = dimensions.minimumTouchTarget,
                minHeight = dimensions.primaryButtonHeight,
            )
            .shadow(
                elevation = dimensions.elevation.primaryAction,
                shape = shape,
                ambientColor = MeldeliaColors.cardShadowAmbient,
                spotColor = MeldeliaColors.cardShadowSpot,
            )
            .clip(shape)
            .border(
                width = dimensions.outlineWidth,
                color = if (enabled) MeldeliaColors.primaryLight else MeldeliaColors.outline,
                shape = shape,
            )
            .background(
                if (enabled) MeldeliaColors.primaryActionBrush
                else SolidColor(surfaceColor),
            )
            .then(
                Modifier.clickable(
                    enabled = enabled,
                    interactionSource = interactionSource,
                    onClick = onClick,
                ),
            )
            .semantics(mergeDescendants = false) {
                role = Role.Button
                if (!enabled) {
                    disabled()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The overlay shows only while enabled and pressed, and matchParentSize lets it cover the
        // whole button without affecting its measured size.
        if (enabled && pressed) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(MeldeliaColors.pressedOverlay),
            )
        }
        Row(
            modifier = Modifier.padding(
                horizontal = dimensions.spacing.xl,
                vertical = dimensions.spacing.md,
            ),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                // Providing LocalContentColor lets icon content that reads the content color, such
                // as a material3 Icon, take the label color without the caller passing it.
                CompositionLocalProvider(LocalContentColor provides labelColor) {
                    // The fixed-size box holds any icon at functionalIconSize, so the label's
                    // position does not depend on the icon's own size.
                    Box(Modifier.size(dimensions.functionalIconSize), contentAlignment = Alignment.Center) {
                        leadingIcon()
                    }
                }
            }
            Text(
                text = text,
                color = labelColor,
                style = MeldeliaTextStyles.button,
            )
        }
    }
}

/**
 * Wraps its content by default, has no shadow, and shows the pressed state by changing the solid
 * background color.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
    fullWidth: Boolean = false,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val shape = LocalMeldeliaComponentShapes.current.secondaryButton
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val widthModifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier
    // Disabled is checked first, so a disabled button never shows primaryContainer even if a press
    // is recorded.
    val backgroundColor = if (!enabled) {
        MeldeliaColors.disabledSurface
    } else if (pressed) {
        MeldeliaColors.primaryContainer
    } else {
        MeldeliaColors.surface
    }
    val contentColor = if (enabled) MeldeliaColors.primary else MeldeliaColors.disabledContent

    Box(
        modifier = modifier
            .then(widthModifier)
            .defaultMinSize(
                minWidth = dimensions.minimumTouchTarget,
                minHeight = dimensions.minimumTouchTarget,
            )
            .clip(shape)
            .background(color = backgroundColor)
            .border(
                width = dimensions.outlineWidth,
                color = if (enabled) MeldeliaColors.outline else MeldeliaColors.disabledContent,
                shape = shape,
            )
            .clickable(
                enabled = enabled,
                interactionSource = interactionSource,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                role = Role.Button
                if (!enabled) {
                    disabled()
                }
            }
            .padding(horizontal = dimensions.spacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        // The row has no padding of its own: the horizontal inset comes from the outer Box and the
        // height from its minimum size.
        Row(
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    Box(Modifier.size(dimensions.functionalIconSize), contentAlignment = Alignment.Center) {
                        leadingIcon()
                    }
                }
            }
            Text(text = text, color = contentColor, style = MeldeliaTextStyles.button)
        }
    }
}
