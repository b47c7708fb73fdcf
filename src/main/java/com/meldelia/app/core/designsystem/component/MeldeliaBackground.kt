/*
 * Fills the screen with a background color, artwork, a scrim and an optional gradient, then draws
 * the given content on top. The whole artwork is used only when showHero is set, the space is
 * taller than wide and the font scale is under 1.3; otherwise only the artwork's lower slice is
 * shown. Both painters are remembered per bitmap, so switching between them does not rebuild
 * either one.
 */
package com.meldelia.app.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors

@Composable
fun MeldeliaBackground(
    modifier: Modifier = Modifier,
    showHero: Boolean = false,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(MeldeliaColors.backgroundCenter),
    ) {
        // Example: a 400×800 dp box at font scale 1.0 shows the full artwork, but the same box at
        // scale 1.3 does not, because the check is strictly below 1.3.
        val heroBackgroundVisible = showHero &&
            maxHeight > maxWidth &&
            LocalDensity.current.fontScale < 1.3f
        val backgroundImage = ImageBitmap.imageResource(R.drawable.meldelia_background_blank_box)
        val fullHeroBackground = remember(backgroundImage) { BitmapPainter(backgroundImage) }
        // Only the bottom part of the artwork, starting at 64% of its height
        val lowerBackground = remember(backgroundImage) {
            // For a bitmap 1000 px tall, sourceTop is 640, so the painter reads rows 640 to 999, a
            // slice 360 px tall.
            val sourceTop = (backgroundImage.height * 0.64f).toInt()
            BitmapPainter(
                image = backgroundImage,
                srcOffset = IntOffset(0, sourceTop),
                srcSize = IntSize(backgroundImage.width, backgroundImage.height - sourceTop),
            )
        }
        val backgroundPainter = if (heroBackgroundVisible) {
            fullHeroBackground
        } else {
            lowerBackground
        }

        // Crop fills the box while keeping the aspect ratio, cutting off whatever overflows at the
        // edges.
        Image(
            painter = backgroundPainter,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // The scrim follows the mode: the home scrim over the full artwork, the general artwork
        // scrim over the lower slice.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    if (heroBackgroundVisible) {
                        MeldeliaColors.homeArtworkScrim
                    } else {
                        MeldeliaColors.backgroundArtworkScrim
                    },
                ),
        )
        if (heroBackgroundVisible) {
            // The gradient stays clear over the top 40%, then fades toward backgroundCenter,
            // reaching 92% opacity at the bottom.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.40f to Color.Transparent,
                            0.70f to MeldeliaColors.backgroundCenter.copy(alpha = 0.68f),
                            1f to MeldeliaColors.backgroundCenter.copy(alpha = 0.92f),
                        ),
                    ),
            )
        }
        content()
    }
}
