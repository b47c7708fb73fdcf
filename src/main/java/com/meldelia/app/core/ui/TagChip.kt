/*
 * Draws a rounded, outlined chip with a text label and, only when a removal callback is given, a
 * trailing close icon. An outer Box carries the removal click and accessibility wiring, and the
 * Surface inside it carries the visual capsule. The enabled flag picks either the accent's colours
 * or the shared disabled colours, and whether the click handler runs.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.colors

/**
 * Labelled capsule. With a non-null [onRemove] the whole chip becomes a removal button described
 * by [removeContentDescription]; the close icon itself is decorative and the semantics-bearing
 * touch target lives on the chip container.
 */
@Composable
fun TagChip(
    text: String,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
    removeContentDescription: String = stringResource(R.string.tag_remove_action, text),
    enabled: Boolean = true,
    accent: MeldeliaAccent = MeldeliaAccent.Violet,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val accents = colors(accent)
    // Without a callback this stays the empty Modifier, so the chip gets no click handling, no
    // extra semantics and no minimum size.
    val removeModifier = if (onRemove == null) {
        Modifier
    } else {
        // The minimum size applies to the outer Box only, so the tappable area can grow to the
        // touch-target size while the Surface keeps its own chip height and the Box centres it.
        Modifier
            .defaultMinSize(minWidth = dimensions.minimumTouchTarget, minHeight = dimensions.minimumTouchTarget)
            .clickable(
                enabled = enabled,
                onClickLabel = null,
                role = Role.Button,
                onClick = onRemove,
            )
            .semantics {
                contentDescription = removeContentDescription
                role = Role.Button
            }
    }
    // The caller's modifier comes first in the chain, and the removal behaviour is appended after
    // it.
    Box(
        modifier = modifier.then(removeModifier),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the border takes the disabled content colour rather than a separate
        // border colour.
        Surface(
            shape = CircleShape,
            color = if (enabled) accents.container else MeldeliaColors.disabledSurface,
            contentColor = if (enabled) accents.content else MeldeliaColors.disabledContent,
            border = BorderStroke(dimensions.outlineWidth, if (enabled) accents.border else MeldeliaColors.disabledContent),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // A minimum width of zero lets short labels shrink, while the minimum height keeps
            // every chip at least the chip visual height.
            Row(
                modifier = Modifier
                    .defaultMinSize(minWidth = 0.dp, minHeight = dimensions.chipVisualHeight)
                    .padding(
                        start = dimensions.spacing.md,
                        end = if (onRemove == null) dimensions.spacing.md else dimensions.spacing.sm,
                    ),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = text, style = MeldeliaTextStyles.label)
                if (onRemove != null) {
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_close),
                        contentDescription = null,
                        modifier = Modifier.size(dimensions.spacing.lg),
                    )
                }
            }
        }
    }
}
