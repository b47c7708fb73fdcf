/*
 * Orientation options for a bar chart: vertical or horizontal.
 */
package com.meldelia.app.core.ui.chart

enum class BarChartLayout {
    Vertical,
    Horizontal,
}
