/*
 * Renders a compact metric tile inside a MeldeliaCard: a tinted circular icon badge, then a
 * one-line value, a label of up to two lines and optional supporting text. The accent styles the
 * card and also picks a color pair through colors(accent). Its container fills the badge, and its
 * content tints the icon, value and supporting text. The label instead uses the fixed primary text
 * color.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.colors

/**
 * The value string is shown exactly as given, with no formatting here, and is cut with an ellipsis
 * if it outgrows one line.
 */
@Composable
fun MetricCard(
    value: String,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    accent: MeldeliaAccent = MeldeliaAccent.Violet
) {
    // Padding and spacing come from a composition local, so they follow whichever theme provider
    // wraps this call rather than fixed numbers.
    val dimensions = LocalMeldeliaDimensions.current
    val colors = colors(accent)

    MeldeliaCard(
        modifier = modifier,
        accent = accent,
        contentPadding = PaddingValues(dimensions.denseCardPadding)
    ) {
        // Start alignment keeps the badge and texts flush left, and spacedBy puts the xs gap only
        // between children that are present, so leaving out supportingText adds no trailing gap.
        Column(
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
            horizontalAlignment = Alignment.Start
        ) {
            // Box centers the icon, so a 36 dp circle around a 20 dp icon leaves 8 dp of container
            // color on each side.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(colors.container, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // With a null contentDescription, accessibility services skip the icon, and the
                // label text carries the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = colors.content,
                    modifier = Modifier.size(20.dp)
                )
            }
            Text(
                text = value,
                color = colors.content,
                style = MeldeliaTextStyles.metricValue,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = label,
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.metricLabel,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A null supportingText emits no Text at all, so the card shrinks instead of keeping
            // an empty line.
            if (supportingText != null) {
                Text(
                    text = supportingText,
                    color = colors.content,
                    style = MeldeliaTextStyles.metricSupporting,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
