package com.meldelia.app.feature.home

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

// Dream Map shortcut: a tappable artwork tile whose glow pulses while animators are enabled.
@Composable
private fun DreamMapShortcut(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val dimensions = LocalMeldeliaDimensions.current
    // With animators disabled the glow stays at full strength instead of pulsing.
    val glow = if (ValueAnimator.areAnimatorsEnabled()) {
        val transition = rememberInfiniteTransition(label = "Dream Map pulse")
        // Each 0-to-1 sweep lasts 1,800 ms and then reverses, so one full pulse out and back takes
        // 3,600 ms.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1_800),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "Dream Map glow",
        ).value
    } else {
        1f
    }
    // The clickable comes before the minimum size and the padding, so the tappable area covers the
    // top padding and is never smaller than the minimum touch target.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .testTag("home_dream_map_shortcut")
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(
                minWidth = dimensions.minimumTouchTarget,
                minHeight = dimensions.minimumTouchTarget,
            )
            .padding(top = dimensions.spacing.lg),
    ) {
        Image(
            painter = painterResource(R.drawable.dream_map_shortcut),
            contentDescription = stringResource(R.string.dream_world_title),
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .width(dimensions.dreamMapShortcutArtworkWidth)
                .height(dimensions.dreamMapShortcutGlowSize)
                .graphicsLayer {
                    // The glow runs from 0 to 1, so the scale goes from 1.0 to 1.05 and alpha from
                    // 0.84 to 1.0. With animators off, the glow stays at 1: the art is enlarged 5%
                    // at full opacity.
                    scaleX = 1f + glow * 0.05f
                    scaleY = 1f + glow * 0.05f
                    alpha = 0.84f + glow * 0.16f
                },
        )
    }
}
