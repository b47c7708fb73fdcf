/*
 * Renders the statistics screen from a StatsUiState: a fixed header and patterns button, followed
 * by one of four bodies (a loading indicator, an error with retry, an empty message, or the full
 * dashboard). StatsDashboardContent lays out the dashboard as metric cards, paired bar and donut
 * chart cards, an exact-gap coverage card and recent high-significance entries. It emits these
 * directly into the screen's scrolling column. Chart cards resolve every key's label through a
 * composable lookup before giving the chart a plain map. Layouts switch between one, two or three
 * columns by comparing available width with the design-system breakpoints and, for metrics, the
 * font scale.
 */
package com.meldelia.app.feature.stats

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.intl.Locale as ComposeLocale

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.model.SynchronicityType
import com.meldelia.app.core.model.TimeGapCategory
import com.meldelia.app.core.ui.BrandHeader
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.EntryCard
import com.meldelia.app.core.ui.EntryCardDensity
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.core.ui.MetricCard
import com.meldelia.app.core.ui.SectionHeader
import com.meldelia.app.core.ui.chart.BarChart
import com.meldelia.app.core.ui.chart.BarChartLayout
import com.meldelia.app.core.ui.chart.BarChartModel
import com.meldelia.app.core.ui.chart.DonutChart
import com.meldelia.app.core.ui.chart.DonutChartModel
import com.meldelia.app.core.ui.entryCardPresentation
import com.meldelia.app.core.ui.formatEntryTimestamp
import com.meldelia.app.core.ui.timeGapLabelResource
import com.meldelia.app.core.ui.typeLabelResource

import java.time.DayOfWeek
import java.time.format.TextStyle as JavaTextStyle
import java.util.Locale as PlatformLocale

@Composable
fun StatsScreen(
    state: StatsUiState,
    onRetry: () -> Unit,
    onDreamPatterns: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // BoxWithConstraints supplies maxWidth so the outer padding can follow the screen width rather
    // than a fixed value.
    BoxWithConstraints(modifier.fillMaxSize()) {
        val screenPadding =
            when {
                maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
                maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
                else -> dimensions.compactScreenPadding
            }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills the width only up to
            // statsMaxWidth; the TopCenter Box then centers it on wider screens. verticalScroll is
            // applied before padding, so the padding scrolls together with the content.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = dimensions.statsMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = screenPadding, vertical = dimensions.spacing.xxl),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xxl),
                horizontalAlignment = Alignment.Start,
            ) {
                BrandHeader()
                Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
                    Text(
                        text = stringResource(R.string.navigation_stats),
                        style = MeldeliaTextStyles.screenTitle,
                        color = MeldeliaColors.textPrimary,
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(
                        text = stringResource(R.string.stats_subtitle),
                        style = MeldeliaTextStyles.body,
                        color = MeldeliaColors.textSecondary,
                    )
                }
                SecondaryButton(
                    text = stringResource(R.string.redesign_explore_patterns),
                    onClick = onDreamPatterns,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The header and button above stay visible in every state, and only this section
                // changes between loading, error and content.
                when (state) {
                    StatsUiState.Loading -> LoadingState(
                        stringResource(R.string.stats_loading),
                        accent = MeldeliaAccent.Rose,
                    )

                    StatsUiState.Error -> ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.entries_error_title),
                        body = stringResource(R.string.entries_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry,
                    )

                    is StatsUiState.Content ->
                        if (state.dashboard.totalCount == 0) {
                            EmptyState(
                                icon = ImageVector.vectorResource(R.drawable.ic_stats),
                                title = stringResource(R.string.stats_empty_title),
                                body = stringResource(R.string.stats_empty_body),
                                accent = MeldeliaAccent.Rose,
                            )
                        } else {
                            StatsDashboardContent(dashboard = state.dashboard)
                        }
                }
            }
        }
    }
}

/**
 * This function has no container of its own, so each card and pair it emits becomes a direct child
 * of the caller's Column and is spaced by its xxl gap. Only the recent-entries list adds its own
 * tighter spacing.
 */
@Composable
private fun StatsDashboardContent(
    dashboard: StatsDashboard,
) {
    val dimensions = LocalMeldeliaDimensions.current
    StatsMetrics(dashboard = dashboard)
    ResponsiveChartPair(
        first = {
            if (dashboard.tagChart.items.none { it.value > 0.0 }) {
                SparseStatsNote(
                    title = R.string.redesign_no_tags,
                    body = R.string.redesign_tags_help,
                )
            } else {
                BarChartCard(
                    title = stringResource(R.string.stats_common_tags),
                    model = dashboard.tagChart,
                    labelFor = { key -> dashboard.tagDisplayNames[key] ?: key },
                    accessibilitySummary = stringResource(R.string.stats_tags_chart_summary),
                    layout = BarChartLayout.Horizontal,
                    accent = MeldeliaAccent.Rose,
                )
            }
        },
        second = {
            if (dashboard.averageSignificance == null) {
                SparseStatsNote(
                    title = R.string.redesign_no_ratings,
                    body = R.string.redesign_ratings_help,
                )
            } else {
                BarChartCard(
                    title = stringResource(R.string.stats_significance_distribution),
                    model = dashboard.significanceChart,
                    labelFor = { key -> key },
                    accessibilitySummary = stringResource(R.string.stats_significance_chart_summary),
                    accent = MeldeliaAccent.Violet,
                )
            }
        },
    )
    // Both time charts pass a solid blue brush in place of BarChartCard's default barBrush. They
    // keep the vertical layout default, while the tag chart above uses horizontal bars.
    ResponsiveChartPair(
        first = {
            BarChartCard(
                title = stringResource(R.string.stats_time_of_day),
                model = dashboard.timeOfDayChart,
                labelFor = { timeOfDayKeyLabel(it) },
                accessibilitySummary = stringResource(R.string.stats_time_of_day_chart_summary),
                accent = MeldeliaAccent.Blue,
                barBrushFor = { _, _ -> SolidColor(MeldeliaColors.accentBlue) },
            )
        },
        second = {
            BarChartCard(
                title = stringResource(R.string.stats_day_of_week),
                model = dashboard.weekdayChart,
                labelFor = { weekdayKeyLabel(it) },
                accessibilitySummary = stringResource(R.string.stats_weekday_chart_summary),
                accent = MeldeliaAccent.Blue,
                barBrushFor = { _, _ -> SolidColor(MeldeliaColors.accentBlue) },
            )
        },
    )
    // The two fallback labels are read here in composable scope, so the label lambdas below can
    // use them as plain strings.
    val otherType = stringResource(R.string.entry_type_other)
    val otherWitness = stringResource(R.string.entry_source_other)
    ResponsiveChartPair(
        first = {
            DonutChartCard(
                title = stringResource(R.string.stats_types),
                model = dashboard.typeChart,
                labelFor = { key ->
                    dashboard.typeDisplayNames[key] ?: if (key == dashboard.typeOtherKey) otherType else typeKeyLabel(key)
                },
                centerLabel = dashboard.typeChart.totalValue.toInt().toString(),
                accent = MeldeliaAccent.Violet,
            )
        },
        second = {
            DonutChartCard(
                title = stringResource(R.string.stats_witnesses),
                model = dashboard.witnessChart,
                labelFor = { key -> dashboard.witnessDisplayNames[key] ?: otherWitness },
                centerLabel = dashboard.witnessChart.totalValue.toInt().toString(),
                accent = MeldeliaAccent.Teal,
            )
        },
    )
    ResponsiveChartPair(
        first = {
            DonutChartCard(
                title = stringResource(R.string.stats_time_gaps),
                model = dashboard.timeGapChart,
                labelFor = { timeGapKeyLabel(it) },
                centerLabel = dashboard.timeGapChart.totalValue.toInt().toString(),
                accent = MeldeliaAccent.Blue,
            )
        },
        second = { if (dashboard.exactTimeGapTotalCount > 0) ExactGapCoverage(dashboard) },
    )
    if (dashboard.recentHighSignificance.isNotEmpty()) {
        SectionHeader(title = stringResource(R.string.stats_recent_high_significance))
        // The context is read once outside the loop and reused to format every entry's timestamp.
        val context = LocalContext.current
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
            dashboard.recentHighSignificance.forEach { entry ->
                EntryCard(
                    entry = entry,
                    presentation = entryCardPresentation(
                        entry,
                        entry.id in dashboard.geminiAnalyzedEntryIds,
                    ),
                    timestamp = formatEntryTimestamp(context, entry),
                    modifier = Modifier.fillMaxWidth(),
                    density = EntryCardDensity.Highlight,
                )
            }
        }
    }
}

/**
 * Takes string resource ids rather than text, so callers can pass R.string constants and
 * resolution happens here.
 */
@Composable
private fun SparseStatsNote(
    @StringRes title: Int,
    @StringRes body: Int,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs)) {
        Text(
            text = stringResource(title),
            style = MeldeliaTextStyles.cardTitle,
            color = MeldeliaColors.textPrimary,
        )
        Text(
            text = stringResource(body),
            style = MeldeliaTextStyles.supportingBody,
            color = MeldeliaColors.textSecondary,
        )
    }
}

/**
 * Builds up to three metric cards, dropping the average card when no significance rating exists,
 * and flows them into a grid whose column count depends on width and font scale.
 */
@Composable
private fun StatsMetrics(dashboard: StatsDashboard) {
    val dimensions = LocalMeldeliaDimensions.current
    val avg = dashboard.averageSignificance
    val metrics =
        listOf(
            StatsMetric(
                value = dashboard.totalCount.toString(),
                label = stringResource(R.string.metric_total_entries),
                icon = ImageVector.vectorResource(R.drawable.ic_stats),
                supporting = stringResource(R.string.metric_all_time),
                accent = MeldeliaAccent.Violet,
            ),
            StatsMetric(
                value = dashboard.thisWeekCount.toString(),
                label = stringResource(R.string.metric_this_week),
                icon = ImageVector.vectorResource(R.drawable.ic_calendar),
                supporting = null,
                accent = MeldeliaAccent.Blue,
            ),
            StatsMetric(
                value = avg?.let { stringResource(R.string.stats_average_significance_value, it) } ?: "—",
                label = stringResource(R.string.stats_average_significance),
                icon = ImageVector.vectorResource(R.drawable.ic_star_filled),
                supporting = stringResource(
                    if (avg != null) R.string.stats_out_of_five else R.string.stats_significance_unavailable,
                ),
                accent = MeldeliaAccent.Rose,
            ),
        ).filterNot {
            it.label == stringResource(R.string.stats_average_significance) && avg == null
        }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val columns =
            when {
                // A font scale of 1.3 or more forces one column regardless of width, so large text
                // gets full-width cards. Otherwise width picks three or two columns.
                LocalDensity.current.fontScale >= 1.3f -> 1
                maxWidth >= dimensions.compactBreakpoint -> 3
                else -> 2
            }
        // Each card has weight 1, so cards split the space of their row. For example, with three
        // metrics in two columns, the first row holds two half-width cards and the third card
        // alone fills the second row.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
            maxItemsInEachRow = columns,
        ) {
            metrics.forEach { metric ->
                MetricCard(
                    value = metric.value,
                    label = metric.label,
                    icon = metric.icon,
                    modifier = Modifier.weight(1f),
                    supportingText = metric.supporting,
                    accent = metric.accent,
                )
            }
        }
    }
}

/**
 * Places two slots side by side with equal width at or above the compact breakpoint, and stacks
 * them below it.
 */
@Composable
private fun ResponsiveChartPair(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        if (maxWidth >= dimensions.compactBreakpoint) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                // Wrapping each slot in a weighted Box keeps the halves equal even when one slot
                // is empty or narrower than the other.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { first() }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { second() }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg)) {
                first()
                second()
            }
        }
    }
}

/**
 * Wraps BarChart in an accented card with a section header. Values are labeled as truncated
 * integers, and the card passes the empty-data text for BarChart to use when there is nothing to
 * plot.
 */
@Composable
private fun BarChartCard(
    title: String,
    model: BarChartModel,
    labelFor: @Composable (String) -> String,
    accessibilitySummary: String,
    layout: BarChartLayout = BarChartLayout.Vertical,
    accent: MeldeliaAccent? = null,
    barBrushFor: (key: String, index: Int) -> Brush = { _, _ -> MeldeliaColors.barBrush },
) {
    val dimensions = LocalMeldeliaDimensions.current
    // Every label is resolved here by calling the composable labelFor once per item during
    // composition. BarChart then only receives a lookup into this insertion-ordered map.
    val labelByKey = LinkedHashMap<String, String>()
    model.items.forEach { labelByKey[it.key] = labelFor(it.key) }
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = accent) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg)) {
            SectionHeader(title = title)
            BarChart(
                model = model,
                labelFor = remember(labelByKey) { { key -> labelByKey[key] ?: key } },
                valueLabelFor = { value -> value.toInt().toString() },
                accessibilitySummary = accessibilitySummary,
                layout = layout,
                emptyLabel = stringResource(R.string.stats_no_data),
                barBrushFor = barBrushFor,
            )
        }
    }
}

/**
 * Cycles through chartSeries by index. For example, if chartSeries held five colors, index 7 would
 * take color 2 (7 % 5).
 */
private val defaultSegmentColor: (String, Int) -> androidx.compose.ui.graphics.Color = { _, index ->
    MeldeliaColors.chartSeries[index % MeldeliaColors.chartSeries.size]
}

/**
 * Donut counterpart of BarChartCard. It resolves labels the same way and builds its accessibility
 * summary from the card title.
 */
@Composable
private fun DonutChartCard(
    title: String,
    model: DonutChartModel,
    labelFor: @Composable (String) -> String,
    centerLabel: String,
    accent: MeldeliaAccent? = null,
    colorForSegment: (key: String, index: Int) -> androidx.compose.ui.graphics.Color = defaultSegmentColor,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val labelByKey = LinkedHashMap<String, String>()
    model.segments.forEach { labelByKey[it.key] = labelFor(it.key) }
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = accent) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg)) {
            SectionHeader(title = title)
            DonutChart(
                model = model,
                labelFor = remember(labelByKey) { { key -> labelByKey[key] ?: key } },
                valueLabelFor = { value -> value.toInt().toString() },
                accessibilitySummary = stringResource(R.string.stats_donut_chart_summary, title),
                centerLabel = centerLabel,
                centerSupportingLabel = stringResource(R.string.stats_entries),
                emptyLabel = stringResource(R.string.stats_no_data),
                colorForSegment = colorForSegment,
            )
        }
    }
}

/**
 * Only shown when exactTimeGapTotalCount is above zero, as checked by the caller.
 */
@Composable
private fun ExactGapCoverage(dashboard: StatsDashboard) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Blue) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            SectionHeader(title = stringResource(R.string.stats_exact_gap_coverage))
            Text(
                text =
                    pluralStringResource(
                        R.plurals.stats_exact_gap_coverage_body,
                        dashboard.exactTimeGapTotalCount,
                        dashboard.exactTimeGapIncludedCount,
                        dashboard.exactTimeGapTotalCount,
                    ),
                style = MeldeliaTextStyles.body,
                color = MeldeliaColors.textSecondary,
            )
        }
    }
}

@Composable
private fun typeKeyLabel(key: String): String {
    // first throws NoSuchElementException when no type has this storageKey, so keys must come from
    // SynchronicityType.
    val type = SynchronicityType.entries.first { it.storageKey == key }
    return stringResource(typeLabelResource(type))
}

@Composable
private fun timeGapKeyLabel(key: String): String {
    // As with types, a key that matches no TimeGapCategory storageKey makes first throw.
    val category = TimeGapCategory.entries.first { it.storageKey == key }
    return stringResource(timeGapLabelResource(category))
}

@Composable
private fun timeOfDayKeyLabel(key: String): String =
    stringResource(
        when (key) {
            "morning" -> R.string.stats_morning
            "afternoon" -> R.string.stats_afternoon
            "evening" -> R.string.stats_evening
            else -> R.string.stats_night
        },
    )

@Composable
private fun weekdayKeyLabel(key: String): String {
    // The Compose locale is converted through its language tag into a java.util.Locale so
    // java.time can localize the day name.
    val locale =
        PlatformLocale.forLanguageTag(ComposeLocale.current.toLanguageTag())
    // The key is an ISO day number where 1 is Monday and 7 is Sunday. For example, "3" maps to
    // WEDNESDAY and shows as "Wed" in an English locale. Non-numeric keys fail in toInt, and
    // numbers outside 1–7 make DayOfWeek.of throw.
    return DayOfWeek.of(key.toInt()).getDisplayName(JavaTextStyle.SHORT, locale)
}
