package com.meldelia.app.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.meldelia.app.R
import com.meldelia.app.core.analysis.GreetingPeriod
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent

@Composable
private fun homeMetricItems(
    summary: HomeSummary,
): List<HomeMetricItem> {
    val topTag = summary.topTag
    val topTagValue = topTag?.displayName ?: stringResource(R.string.metric_no_value)
    // With no top tag, both the value and the detail fall back to placeholder strings.
    val topTagDetail = topTag?.let {
        // The count is passed twice: first to pick the plural form, then as the format argument
        // that fills the number placeholder.
        pluralStringResource(
            id = R.plurals.metric_tag_entry_count,
            count = it.count,
            it.count,
        )
    } ?: stringResource(R.string.metric_no_tags)

    return listOf(
        HomeMetricItem(
            value = summary.totalEntries.toString(),
            label = stringResource(R.string.metric_total_entries),
            icon = ImageVector.vectorResource(R.drawable.ic_stats),
            detail = stringResource(R.string.metric_all_time),
            accentColor = MeldeliaAccent.Violet,
        ),
        HomeMetricItem(
            value = summary.thisMonthEntries.toString(),
            label = stringResource(R.string.metric_this_month),
            icon = ImageVector.vectorResource(R.drawable.ic_calendar),
            detail = null,
            accentColor = MeldeliaAccent.Blue,
        ),
        HomeMetricItem(
            value = topTagValue,
            label = stringResource(R.string.metric_most_common),
            icon = ImageVector.vectorResource(R.drawable.ic_tag),
            detail = topTagDetail,
            accentColor = MeldeliaAccent.Rose,
        ),
    )
}

@Composable
fun greetingForPeriod(
    period: GreetingPeriod,
): String {
    return stringResource(greetingResource(period))
}

/**
 * Not composable, so it can resolve the resource id outside composition.
 */
fun greetingResource(
    period: GreetingPeriod,
): Int {
    // No else branch, so a new GreetingPeriod value will not compile until it is mapped here.
    return when (period) {
        GreetingPeriod.Morning -> R.string.home_greeting_morning
        GreetingPeriod.Afternoon -> R.string.home_greeting_afternoon
        GreetingPeriod.Evening -> R.string.home_greeting_evening
    }
}
