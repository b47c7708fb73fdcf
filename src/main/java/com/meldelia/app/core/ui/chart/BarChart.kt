/*
 * Draws a labelled bar chart in Compose from a BarChartModel, either as vertical columns or as
 * horizontal tracks. BarChart computes a vertical cell width and measures every label against it.
 * It switches a requested vertical layout to horizontal bars when any label overflows or the font
 * scale is at least 1.3. Both layouts size each bar with normalizedFraction against the model's
 * maximumValue and ask barBrushFor for a brush by key and index. The chart's semantics carry the
 * summary, an image role and two custom string properties: the layout actually drawn and the fill
 * origin side.
 */
package com.meldelia.app.core.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import java.util.Locale

/**
 * Used both when drawing vertical labels and when measuring them in labelsFitVerticalCells, so the
 * fit check tests the same two-line cap that is drawn; change both uses together.
 */
private const val VERTICAL_LABEL_MAX_LINES = 2

/**
 * Holds the lowercase name of the layout actually drawn, which can be "horizontal" even when
 * Vertical was requested.
 */
val BarChartResolvedLayoutKey = SemanticsPropertyKey<String>("Bar chart resolved layout")

/**
 * Holds "left" or "right", chosen in BarChart from the layout direction alone.
 */
val BarChartFillOriginKey = SemanticsPropertyKey<String>("Bar chart fill origin")

var SemanticsPropertyReceiver.barChartResolvedLayout by BarChartResolvedLayoutKey

var SemanticsPropertyReceiver.barChartFillOrigin by BarChartFillOriginKey

/**
 * Resolves the layout, attaches semantics to a full-width column and then shows emptyLabel,
 * VerticalBars or HorizontalBars. The resolution is recomputed whenever width, density or labels
 * change.
 */
@Composable
fun BarChart(
    model: BarChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    accessibilitySummary: String,
    modifier: Modifier = Modifier,
    layout: BarChartLayout = BarChartLayout.Vertical,
    emptyLabel: String,
    barBrushFor: (itemKey: String, index: Int) -> Brush = { _, _ -> MeldeliaColors.barBrush },
) {
    // Throws IllegalArgumentException on every composition with a blank summary, before any layout
    // runs.
    require(accessibilitySummary.isNotBlank()) { "Chart accessibility summary must not be blank" }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val dimensions = LocalMeldeliaDimensions.current
    val textMeasurer = rememberTextMeasurer()
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // An empty model skips verticalBarItemWidth, whose require would throw for zero items. The
        // fit check below then runs over an empty list and returns true.
        val verticalCellWidth = if (model.items.isEmpty()) {
            dimensions.chartBarMaximumWidth
        } else {
            verticalBarItemWidth(
                availableWidth = maxWidth,
                itemCount = model.items.size,
                dimensions = dimensions,
            )
        }
        // Same formula VerticalBars uses. For example, if maxWidth is 300dp, there are 4 items and
        // spacing.sm is 8dp, then gaps take 24dp and each cell gets 69dp before clamping.
        val verticalLabels = model.items.map { labelFor(it.key) }
        val verticalLabelsFit = labelsFitVerticalCells(
            labels = verticalLabels,
            cellWidth = verticalCellWidth,
            textMeasurer = textMeasurer,
            density = density,
        )
        // Large fonts or labels that overflow their cells switch a vertical chart to horizontal bars.
        val useHorizontalFallback =
            layout == BarChartLayout.Vertical &&
                (density.fontScale >= 1.3f || !verticalLabelsFit)
        // Only a Vertical request can be switched; a Horizontal request is kept as is.
        val resolvedLayout = if (useHorizontalFallback) {
            BarChartLayout.Horizontal
        } else {
            layout
        }
        val chartSemantics = Modifier.fillMaxWidth().semantics {
            contentDescription = accessibilitySummary
            role = Role.Image
            // Locale.ROOT keeps the lowercase name the same whatever the device locale.
            barChartResolvedLayout = resolvedLayout.name.lowercase(Locale.ROOT)
            // Depends only on layout direction, not on resolvedLayout, so it is set for vertical
            // charts too.
            barChartFillOrigin = if (layoutDirection == LayoutDirection.Ltr) {
                "left"
            } else {
                "right"
            }
        }
        Column(
            modifier = chartSemantics,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The empty label takes priority over either layout, whatever resolvedLayout is.
            if (model.items.isEmpty()) {
                Text(
                    text = emptyLabel,
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
            } else if (resolvedLayout == BarChartLayout.Vertical) {
                VerticalBars(
                    model = model,
                    labelFor = labelFor,
                    valueLabelFor = valueLabelFor,
                    barBrushFor = barBrushFor,
                )
            } else {
                HorizontalBars(
                    model = model,
                    labelFor = labelFor,
                    valueLabelFor = valueLabelFor,
                    barBrushFor = barBrushFor,
                )
            }
        }
    }
}

/**
 * Lays out one fixed-width column per item: the value text, a canvas of chartBarAreaHeight filled
 * from the bottom, and the label capped at two lines. It recomputes the cell width from its own
 * constraints, so its cells match the ones measured in BarChart only while both see the same
 * maxWidth.
 */
@Composable
private fun VerticalBars(
    model: BarChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    barBrushFor: (itemKey: String, index: Int) -> Brush,
) {
    val dimensions = LocalMeldeliaDimensions.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val itemWidth = verticalBarItemWidth(
            availableWidth = maxWidth,
            itemCount = model.items.size,
            dimensions = dimensions,
        )
        // The scroll lets the row grow past the screen when the spacing.xs minimum makes cells
        // wider than their share. Centered spacing places cells in the middle when the
        // chartBarMaximumWidth cap leaves room.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(
                dimensions.spacing.sm,
                Alignment.CenterHorizontally,
            ),
            verticalAlignment = Alignment.Bottom,
        ) {
            model.items.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier.width(itemWidth),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = valueLabelFor(item.value),
                        color = MeldeliaColors.onPrimaryContainer,
                        style = MeldeliaTextStyles.label,
                        textAlign = TextAlign.Center,
                    )
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(dimensions.chartBarAreaHeight),
                    ) {
                        // The outline is drawn first so the fill paints over it.
                        val cornerRadius = CornerRadius(dimensions.spacing.xs.toPx())
                        drawRoundRect(
                            color = MeldeliaColors.chartGrid,
                            cornerRadius = cornerRadius,
                            style = Stroke(width = dimensions.outlineWidth.toPx()),
                        )
                        val fraction = normalizedFraction(
                            value = item.value,
                            maximumValue = model.maximumValue,
                        )
                        // A fraction of zero skips the fill, so zero, negative values and a
                        // non-positive maximum show only the outline.
                        if (fraction > 0f) {
                            // The fill's top edge sits the unfilled share down from the top. For
                            // example, with fraction 0.25 and a 100px height, top is 75 and the
                            // fill is the bottom 25px.
                            val top = size.height * (1f - fraction)
                            drawRoundRect(
                                brush = barBrushFor(item.key, index),
                                topLeft = Offset(
                                    x = 0f,
                                    y = top,
                                ),
                                size = Size(size.width, size.height - top),
                                cornerRadius = cornerRadius,
                            )
                        }
                    }
                    Text(
                        text = labelFor(item.key),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.caption,
                        textAlign = TextAlign.Center,
                        maxLines = VERTICAL_LABEL_MAX_LINES,
                    )
                }
            }
        }
    }
}

/**
 * Stacks one block per item: a row with the label weighted to take the spare width and the value
 * at the end, then a full-width track of chartHorizontalTrackHeight. The fill is anchored to the
 * start side for the current layout direction.
 */
@Composable
private fun HorizontalBars(
    model: BarChartModel,
    labelFor: (String) -> String,
    valueLabelFor: (Double) -> String,
    barBrushFor: (itemKey: String, index: Int) -> Brush,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val layoutDirection = LocalLayoutDirection.current
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        model.items.forEachIndexed { index, item ->
            Column(
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = labelFor(item.key),
                        modifier = Modifier.weight(1f),
                        color = MeldeliaColors.textPrimary,
                        style = MeldeliaTextStyles.label,
                    )
                    Text(
                        text = valueLabelFor(item.value),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.label,
                    )
                }
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(dimensions.chartHorizontalTrackHeight),
                ) {
                    // A radius of half the height rounds both track ends fully.
                    val cornerRadius = CornerRadius(size.height / 2f)
                    drawRoundRect(
                        color = MeldeliaColors.chartGrid,
                        cornerRadius = cornerRadius,
                    )
                    val fraction = normalizedFraction(
                        value = item.value,
                        maximumValue = model.maximumValue,
                    )
                    if (fraction > 0f) {
                        // For example, a 200px track at fraction 0.4 gives an 80px fill, which
                        // starts at x 0 in LTR and at x 120 in RTL.
                        val fillWidth = size.width * fraction
                        val left = horizontalBarLeft(
                            layoutDirection = layoutDirection,
                            width = size.width,
                            fillWidth = fillWidth,
                        )
                        drawRoundRect(
                            brush = barBrushFor(item.key, index),
                            topLeft = Offset(x = left, y = 0f),
                            size = Size(fillWidth, size.height),
                            cornerRadius = cornerRadius,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns 0 when the maximum is zero or negative, which avoids a division by it. The clamp fills
 * values above the maximum fully, so 150 against 100 gives 1, and a negative value gives 0, which
 * draws no fill.
 */
private fun normalizedFraction(
    value: Double,
    maximumValue: Double,
): Float = if (maximumValue <= 0.0) 0f else (value / maximumValue).toFloat().coerceIn(0f, 1f)

/**
 * Splits the width left after the gaps evenly among items and clamps the share between spacing.xs
 * and chartBarMaximumWidth. It throws IllegalArgumentException for zero items.
 */
private fun verticalBarItemWidth(
    availableWidth: Dp,
    itemCount: Int,
    dimensions: MeldeliaDimensions,
): Dp {
    require(itemCount > 0) { "Vertical bar charts require at least one item" }
    // n items have n - 1 gaps between them.
    val spacing = dimensions.spacing.sm * (itemCount - 1)
    val usableWidth = availableWidth - spacing
    return (usableWidth / itemCount).coerceIn(
        minimumValue = dimensions.spacing.xs,
        maximumValue = dimensions.chartBarMaximumWidth,
    )
}

private fun labelsFitVerticalCells(
    labels: List<String>,
    cellWidth: Dp,
    textMeasurer: TextMeasurer,
    density: Density,
): Boolean {
    // Rounds the cell width to whole pixels, because Constraints takes an integer maximum width.
    val widthPx = with(density) { cellWidth.roundToPx() }
    // The result is false as soon as any label overflows the cell width or needs more than two
    // lines in caption style, which makes BarChart fall back to horizontal bars.
    return labels.all { label ->
        !textMeasurer.measure(
            text = label,
            style = MeldeliaTextStyles.caption,
            maxLines = VERTICAL_LABEL_MAX_LINES,
            constraints = Constraints(maxWidth = widthPx),
        ).hasVisualOverflow
    }
}

/**
 * Returns the x where a horizontal fill starts. In LTR that is 0; otherwise the fill is pushed
 * against the right edge so it grows leftward.
 */
fun horizontalBarLeft(
    layoutDirection: LayoutDirection,
    width: Float,
    fillWidth: Float,
): Float = if (layoutDirection == LayoutDirection.Ltr) {
    0f
} else {
    width - fillWidth
}
