/*
 * Renders the three card-shaped placeholders a screen can show instead of its content: empty,
 * loading and error. Each one puts a column inside MeldeliaCard and takes its sizes from
 * LocalMeldeliaDimensions. The empty and loading states take their colours from the chosen accent,
 * while the error state uses the fixed error colours. LoadingState runs a single infinite alpha
 * pulse and hands that same value to a circle and four SkeletonLine bars, so they all fade
 * together. For screen readers, only the card's message is exposed.
 */
package com.meldelia.app.core.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.colors

@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    accent: MeldeliaAccent = MeldeliaAccent.Violet
) {
    // Passing both the label and the callback, or neither, is accepted. Passing only one throws
    // IllegalArgumentException during composition. For example, a label of "Retry" with a null
    // callback fails here.
    require((actionLabel == null) == (onAction == null)) {
        "Empty-state action label and callback must be supplied together"
    }

    val dimensions = LocalMeldeliaDimensions.current
    val accentColors = colors(accent)
    // The caller's modifier comes first, and fillMaxWidth is appended after whatever the caller
    // already set.
    MeldeliaCard(modifier = modifier.fillMaxWidth(), accent = accent) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)
        ) {
            Box(
                modifier = Modifier
                    .size(dimensions.emptyStateIconSize)
                    .background(accentColors.container, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon has a null description, so it is decorative; the title and body text
                // carry the meaning for accessibility services.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = accentColors.content,
                    modifier = Modifier.size(dimensions.functionalIconSize)
                )
            }
            Text(
                text = title,
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.sectionTitle,
                textAlign = TextAlign.Center
            )
            Text(
                text = body,
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.body,
                textAlign = TextAlign.Center
            )
            // Because of the require above, both values are either set or null; checking both lets
            // onAction smart-cast to a non-null callback for the button.
            if (actionLabel != null && onAction != null) {
                PrimaryGradientButton(text = actionLabel, onClick = onAction, fullWidth = false)
            }
        }
    }
}

@Composable
fun LoadingState(
    message: String,
    modifier: Modifier = Modifier,
    accent: MeldeliaAccent = MeldeliaAccent.Violet
) {
    val dimensions = LocalMeldeliaDimensions.current
    val accentColors = colors(accent)
    // One transition drives every pulsing element, so the circle and all the bars share the same
    // alpha on each frame.
    val transition = rememberInfiniteTransition(label = "Meldelia loading pulse")
    // Alpha goes from 0.5 to 0.9 in 900 ms and then reverses, so a full fade cycle takes 1800 ms
    // and never jumps back abruptly.
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.5f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Meldelia loading alpha"
    )

    MeldeliaCard(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Putting the message on the card makes it the single text a screen reader
                // announces for this whole state.
                contentDescription = message
                // With a polite live region, changes to the message are announced without
                // interrupting speech that is already in progress.
                liveRegion = LiveRegionMode.Polite
            },
        accent = accent
    ) {
        // Clearing the semantics here hides the skeleton shapes from accessibility, so only the
        // card's description above is read.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics {},
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Applying alpha before background makes the filled circle pulse with the bars.
                Box(
                    modifier = Modifier
                        .size(dimensions.emptyStateIconSize)
                        .alpha(pulseAlpha)
                        .background(accentColors.container, CircleShape)
                )
                // weight(1f) gives this column whatever row width is left after the circle and the
                // spacing.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)
                ) {
                    SkeletonLine(
                        modifier = Modifier.fillMaxWidth(),
                        alpha = pulseAlpha,
                        color = accentColors.container
                    )
                    // Takes 0.58 of the column's width; in a 200 dp column the bar is 116 dp wide.
                    SkeletonLine(
                        modifier = Modifier.fillMaxWidth(SKELETON_SHORT_FRACTION),
                        alpha = pulseAlpha,
                        color = accentColors.container
                    )
                }
            }
            // These last two bars sit below the row and measure against the full card width, not
            // the narrower weighted column.
            SkeletonLine(
                modifier = Modifier.fillMaxWidth(),
                alpha = pulseAlpha,
                color = accentColors.container
            )
            // Takes 0.76 of the width; in a 300 dp card the bar is 228 dp wide.
            SkeletonLine(
                modifier = Modifier.fillMaxWidth(SKELETON_MEDIUM_FRACTION),
                alpha = pulseAlpha,
                color = accentColors.container
            )
        }
    }
}

@Composable
fun ErrorState(
    icon: ImageVector,
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dimensions = LocalMeldeliaDimensions.current
    // ErrorState has no accent parameter and passes none to the card; its colours come from the
    // fixed MeldeliaColors error values instead of colors(accent).
    MeldeliaCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)
        ) {
            Box(
                modifier = Modifier
                    .size(dimensions.emptyStateIconSize)
                    .background(MeldeliaColors.errorContainer, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = MeldeliaColors.error,
                    modifier = Modifier.size(dimensions.functionalIconSize)
                )
            }
            Text(
                text = title,
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.sectionTitle,
                textAlign = TextAlign.Center
            )
            Text(
                text = body,
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.body,
                textAlign = TextAlign.Center
            )
            // Unlike in EmptyState, the action here is required and always shown, as a secondary
            // button.
            SecondaryButton(text = actionLabel, onClick = onAction)
        }
    }
}

/**
 * The caller's modifier decides the bar's width. This function adds the fixed line height, the
 * shared pulse alpha, the input shape and the fill colour.
 */
@Composable
private fun SkeletonLine(
    modifier: Modifier,
    alpha: Float,
    color: Color
) {
    val dimensions = LocalMeldeliaDimensions.current
    val shapes = LocalMeldeliaComponentShapes.current
    Box(
        modifier = modifier
            .height(dimensions.skeletonLineHeight)
            .alpha(alpha)
            .clip(shapes.input)
            .background(color)
    )
}

/**
 * These are fractions of the parent width, used so the bars are uneven in length the way text
 * lines are.
 */
private const val SKELETON_SHORT_FRACTION = 0.58f
private const val SKELETON_MEDIUM_FRACTION = 0.76f
