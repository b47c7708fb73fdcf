/*
 * Draws a ring chart of a DonutChartModel's segments with a legend of coloured dots, labels and
 * formatted values. DonutChart checks the accessibility summary and shows plain text when there
 * are no segments. Otherwise it places the ring and the legend in a row or a column. Donut and
 * DonutLegend get the same model and colour function, both keyed by segment key and list index, so
 * each dot matches its arc.
 */
package com.meldelia.app.core.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

/**
 * The default colour picks from MeldeliaColors.chartSeries by index modulo its size, so with a
 * four-colour palette the segment at index 4 reuses the first colour.
 */
@Composable
fun DonutChart(
    model: DonutChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    accessibilitySummary: String,
    modifier: Modifier = Modifier,
    centerLabel: String? = null,
    centerSupportingLabel: String? = null,
    emptyLabel: String,
    colorForSegment: (String, Int) -> Color = { _, index ->
        MeldeliaColors.chartSeries[index % MeldeliaColors.chartSeries.size]
    },
) {
    // Throws IllegalArgumentException for an empty or whitespace-only summary before anything is
    // composed.
    require(accessibilitySummary.isNotBlank()) { "Chart accessibility summary must not be blank" }
    val dimensions = LocalMeldeliaDimensions.current
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxWidth()
                .semantics {
                    contentDescription = accessibilitySummary
                    role = Role.Image
                },
    ) {
        // With no segments only emptyLabel is shown, and the early return skips the layout below.
        // Segments whose values total zero still take the normal path and get a grey ring in
        // Donut.
        if (model.segments.isEmpty()) {
            Text(
                text = emptyLabel,
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.supportingBody,
            )
            return@BoxWithConstraints
        }

        // The legend goes below the ring when the width is under the breakpoint or the font scale
        // is 1.3 or more. For example, a font scale of 1.5 stacks it even on a wide screen.
        val stackLegend = maxWidth < dimensions.chartLegendStackBreakpoint || fontScale >= 1.3f
        if (stackLegend) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Donut(
                    model = model,
                    centerLabel = centerLabel,
                    centerSupportingLabel = centerSupportingLabel,
                    colorForSegment = colorForSegment,
                )
                DonutLegend(
                    model = model,
                    labelFor = labelFor,
                    valueLabelFor = valueLabelFor,
                    modifier = Modifier.fillMaxWidth(),
                    colorForSegment = colorForSegment,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Donut(
                    model = model,
                    centerLabel = centerLabel,
                    centerSupportingLabel = centerSupportingLabel,
                    colorForSegment = colorForSegment,
                )
                // The weight gives the legend whatever width remains beside the fixed-size ring.
                DonutLegend(
                    model = model,
                    labelFor = labelFor,
                    valueLabelFor = valueLabelFor,
                    modifier = Modifier.weight(1f),
                    colorForSegment = colorForSegment,
                )
            }
        }
    }
}

@Composable
private fun Donut(
    model: DonutChartModel,
    centerLabel: String?,
    centerSupportingLabel: String?,
    colorForSegment: (String, Int) -> Color,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Box(
        modifier = Modifier.size(dimensions.chartDonutSize),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier.matchParentSize(),
        ) {
            // Butt caps end each arc exactly at its angle, so neighbouring segments meet without
            // their ends overlapping.
            val strokeWidth = dimensions.chartDonutStrokeWidth.toPx()
            val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Butt)
            // A total of zero or less cannot be divided into shares, so a full ring in the grid
            // colour is drawn instead.
            if (model.totalValue <= 0.0) {
                drawArc(
                    color = MeldeliaColors.chartGrid,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = stroke,
                )
                return@Canvas
            }

            // The angle starts at -90 degrees, the top of the circle, and each drawn arc begins
            // where the previous one ended.
            var startAngle = -90f
            // Sweep is the segment's share of 360 degrees: a value of 25 out of a total of 100
            // gives 90, so that arc runs from -90 to 0. The index is the list position, which
            // keeps colours aligned with the legend even when segments are skipped.
            model.segments.forEachIndexed { index, segment ->
                val sweepAngle = (segment.value / model.totalValue * 360.0).toFloat()
                // Zero or negative shares draw nothing and do not advance startAngle, so they
                // leave no gap in the ring.
                if (sweepAngle > 0f) {
                    drawArc(
                        color = colorForSegment(segment.key, index),
                        startAngle = startAngle,
                        sweepAngle = sweepAngle,
                        useCenter = false,
                        style = stroke,
                    )
                    startAngle += sweepAngle
                }
            }
        }
        // The label column is composed only when at least one centre label is given.
        if (centerLabel != null || centerSupportingLabel != null) {
            Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (centerLabel != null) {
                    Text(
                        text = centerLabel,
                        color = MeldeliaColors.textPrimary,
                        style = MeldeliaTextStyles.cardTitle,
                        textAlign = TextAlign.Center,
                    )
                }
                if (centerSupportingLabel != null) {
                    Text(
                        text = centerSupportingLabel,
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.caption,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
private fun DonutLegend(
    model: DonutChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    modifier: Modifier = Modifier,
    colorForSegment: (String, Int) -> Color,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every segment gets a row, including zero-valued ones that drew no arc in the ring.
        model.segments.forEachIndexed { index, segment ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(dimensions.spacing.md)
                            .background(
                                color = colorForSegment(segment.key, index),
                                shape = CircleShape,
                            ),
                )
                // The weighted label fills the space between the fixed dot and the value, pushing
                // the value to the row's end.
                Text(
                    text = labelFor(segment.key),
                    modifier = Modifier.weight(1f),
                    color = MeldeliaColors.textPrimary,
                    style = MeldeliaTextStyles.caption,
                )
                Text(
                    text = valueLabelFor(segment.value),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.caption,
                )
            }
        }
    }
}
