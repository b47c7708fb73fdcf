/*
 * Draws a decorative moon emblem on a Canvas, painting layers in order so later ones cover earlier
 * ones: a faint glow, concentric rings, tick marks, a tilted ellipse, a gradient moon with craters
 * and curved bands, a rim and three small stars. Every size derives from one radius taken from the
 * canvas size, so the picture keeps its proportions at any size. Crater positions come from a
 * fixed seed and are remembered, so the layout is identical on every redraw. Craters and bands are
 * clipped to the moon's disc.
 */
package com.meldelia.app.core.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast

@Composable
fun LunarObservatory(modifier: Modifier = Modifier) {
    // Seed 419 makes the crater list the same on every run. Each Triple holds x and y offsets in
    // -1..1 of moonRadius and a size factor in 0.012..0.087. Offsets such as (0.9, 0.9) lie
    // outside the disc and are hidden by the clip below.
    val craters = remember {
        val random = Random(419)
        List(48) {
            Triple(
                random.nextFloat() * 2f - 1f,
                random.nextFloat() * 2f - 1f,
                0.012f + random.nextFloat() * 0.075f,
            )
        }
    }
    Canvas(modifier = modifier) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // The divisors leave room for the ellipse and stars, which reach past the outer ring.
        // Example: a 540 by 430 canvas gives min(200, 200) = 200, so moonRadius is 120.
        val radius = min(size.width / 2.7f, size.height / 2.15f)
        val moonRadius = radius * 0.60f
        val line = MeldeliaColors.primary
        // Line width scales with radius but never drops below 0.7; a radius of 200 gives about
        // 1.11.
        val stroke = (radius / 180f).coerceAtLeast(0.7f)

        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(line.copy(alpha = 0.11f), Color.Transparent),
                center = center,
                radius = radius,
            ),
            radius = radius,
            center = center,
        )

        listOf(0.84f, 0.91f, 1.00f).forEachIndexed { index, factor ->
            drawCircle(
                color = line.copy(alpha = if (index == 1) 0.42f else 0.19f),
                radius = radius * factor,
                center = center,
                style = Stroke(width = stroke),
            )
        }

        repeat(72) { index ->
            val angle = index * Math.PI * 2 / 72
            val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
            // Every sixth tick (12 of the 72, one per 30 degrees) starts further in and is darker,
            // marking major divisions.
            val factor = when {
                index % 6 == 0 -> 0.93f
                else -> 0.975f
            }
            drawLine(
                color = line.copy(alpha = if (index % 6 == 0) 0.70f else 0.30f),
                start = center + direction * radius * factor,
                end = center + direction * radius,
                strokeWidth = stroke,
            )
        }

        // The ellipse is 2.64 by 0.64 radii, centred on the moon, then tilted 24 degrees around
        // the centre.
        withTransform({ rotate(-24f, center) }) {
            drawOval(
                color = line.copy(alpha = 0.38f),
                topLeft = center - Offset(radius * 1.32f, radius * 0.32f),
                size = Size(radius * 2.64f, radius * 0.64f),
                style = Stroke(width = stroke),
            )
        }

        drawCircle(
            brush = Brush.linearGradient(
                colors = listOf(
                    MeldeliaColors.moonHighlight,
                    MeldeliaColors.moonMidtone,
                    MeldeliaColors.moonShadow,
                ),
                start = center - Offset(moonRadius, moonRadius),
                end = center + Offset(moonRadius, moonRadius * 0.5f),
            ),
            radius = moonRadius,
            center = center,
        )

        val moonClip = Path().apply {
            // Rect(center, moonRadius) is the square around the disc, so the clip oval matches the
            // filled circle exactly.
            addOval(Rect(center, moonRadius))
        }
        clipPath(moonClip) {
            craters.forEach { (xFactor, yFactor, craterRadiusFactor) ->
                val crater = center + Offset(xFactor * moonRadius, yFactor * moonRadius)
                // A soft filled disc 1.5 times the rim size, then a rim outline nudged one pixel
                // down-right.
                drawCircle(
                    color = MeldeliaColors.moonCrater.copy(alpha = 0.22f),
                    radius = moonRadius * craterRadiusFactor * 1.5f,
                    center = crater,
                )
                drawCircle(
                    color = MeldeliaColors.moonHighlight.copy(alpha = 0.30f),
                    radius = moonRadius * craterRadiusFactor,
                    center = crater + Offset(1f, 1f),
                    style = Stroke(width = stroke),
                )
            }

            // Bands -26..26 give 53 lines spaced moonRadius/27 apart; ±27 is skipped because the
            // width there would be zero.
            for (band in -26 until 27) {
                val y = moonRadius * band / 27
                // Half-width from the circle equation puts each band's ends on the rim.
                val width = sqrt(moonRadius * moonRadius - y * y)
                val bandPath = Path().apply {
                    moveTo(center.x - width, center.y + y)
                    // The control point sits 0.10 moonRadius below the ends, so each band sags in
                    // the middle.
                    quadraticTo(
                        center.x,
                        center.y + y + moonRadius * 0.10f,
                        center.x + width,
                        center.y + y,
                    )
                }
                drawPath(
                    path = bandPath,
                    color = MeldeliaColors.moonCrater.copy(alpha = 0.17f),
                    style = Stroke(width = stroke * 0.65f),
                )
            }
        }

        // Drawn after the clip block, so the rim is not clipped.
        drawCircle(
            color = MeldeliaColors.moonHighlight.copy(alpha = 0.58f),
            radius = moonRadius,
            center = center,
            style = Stroke(width = stroke),
        )

        arrayOf(
            Offset(-1.17f, -0.52f),
            Offset(1.13f, 0.48f),
            Offset(0.88f, -0.87f),
        ).forEach { placement ->
            val point = center + placement * radius
            val size = radius * 0.043f
            // Tips at full size alternate with inner corners at 0.24 size, giving a four-pointed
            // star filled in the line colour.
            val star = Path().apply {
                moveTo(point.x, point.y - size)
                lineTo(point.x + size * 0.24f, point.y - size * 0.24f)
                lineTo(point.x + size, point.y)
                lineTo(point.x + size * 0.24f, point.y + size * 0.24f)
                lineTo(point.x, point.y + size)
                lineTo(point.x - size * 0.24f, point.y + size * 0.24f)
                lineTo(point.x - size, point.y)
                lineTo(point.x - size * 0.24f, point.y - size * 0.24f)
                close()
            }
            drawPath(star, line)
        }
    }
}
