/*
 * Two composables draw logo images from drawable resources: a tinted mark sized from theme
 * dimensions, and a moon image cropped to a circle whose size the caller sets.
 */
package com.meldelia.app.core.designsystem.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

@Composable
fun MeldeliaLogo(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    size: Dp = LocalMeldeliaDimensions.current.standardLogoSize,
) {
    // The tint paints the whole mark in the primary color, whatever colors the drawable has. Fit
    // scales it to lie inside a square of the given size.
    Image(
        painter = painterResource(R.drawable.meldelia_mark),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(MeldeliaColors.primary),
    )
}

@Composable
fun MoonHeroLogo(
    modifier: Modifier = Modifier,
) {
    // No size is set here, so without a size in the caller's modifier the image takes the
    // drawable's own size. Crop fills the circle and trims the overflow.
    Image(
        painter = painterResource(R.drawable.meldelia_moon_logo_isolated),
        contentDescription = null,
        modifier = modifier.clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}
