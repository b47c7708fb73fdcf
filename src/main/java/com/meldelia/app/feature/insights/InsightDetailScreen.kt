/*
 * Renders the detail view for one discovered pattern, with its insight text, evidence,
 * forward-looking checks and an optional panel of advanced statistics. The public entry point
 * picks a Loading, Missing, Error or Content branch and caps its width inside padding derived from
 * the width left under the header. The content branch holds one saveable toggle that shows or
 * hides the advanced card and also moves the effect-size line between the evidence card and the
 * advanced card. Private helpers format numbers with the Compose locale and map enums or string
 * keys to string resources; some mappers are public and take no Compose context.
 */
package com.meldelia.app.feature.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.intl.Locale as ComposeLocale

import com.meldelia.app.R
import com.meldelia.app.core.analysis.patterns.AdjustmentConclusion
import com.meldelia.app.core.analysis.patterns.Pattern
import com.meldelia.app.core.analysis.patterns.PatternKind
import com.meldelia.app.core.analysis.patterns.PatternMetrics
import com.meldelia.app.core.analysis.patterns.ProspectiveStatus
import com.meldelia.app.core.analysis.patterns.adjustmentConclusionFor
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.SecondaryButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.EmptyState
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

import kotlin.math.roundToInt

/** Insight detail screen with optional advanced statistics. */
@Composable
fun InsightDetailScreen(
    state: InsightDetailUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSupportingEntries: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here so every branch below gets the same editorMaxWidth cap and the padding
    // helpers see the same dimension set.
    val dimensions = LocalMeldeliaDimensions.current
    Column(modifier = modifier.fillMaxSize()) {
        ChildScreenHeader(stringResource(R.string.patterns_detail_title), onBack)
        // weight(1f) makes this box take the height left under the header, and BoxWithConstraints
        // exposes the maxWidth used to pick the width class.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The width class comes from this box's measured maxWidth, not from the whole window,
            // so the horizontal padding tracks the space actually available.
            val contentPadding = screenPaddingFor(dimensions, windowWidthClass(dimensions, maxWidth))
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = contentPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Each branch gets the same widthIn cap, and Box centres it horizontally at the
                // top, so wide windows show a centred column.
                when (state) {
                    InsightDetailUiState.Loading -> LoadingState(
                        message = stringResource(R.string.patterns_detail_loading),
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                    InsightDetailUiState.Missing -> EmptyState(
                        icon = ImageVector.vectorResource(R.drawable.ic_info),
                        title = stringResource(R.string.patterns_detail_missing_title),
                        body = stringResource(R.string.patterns_detail_missing_body),
                        accent = MeldeliaAccent.Amber,
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                    // Only the error branch offers an action, and retrying is left to the caller
                    // through onRetry.
                    InsightDetailUiState.Error -> ErrorState(
                        icon = ImageVector.vectorResource(R.drawable.ic_warning),
                        title = stringResource(R.string.patterns_error_title),
                        body = stringResource(R.string.patterns_error_body),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry,
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                    is InsightDetailUiState.Content -> InsightDetailContent(
                        state = state,
                        onSupportingEntries = onSupportingEntries,
                        modifier = Modifier.widthIn(max = dimensions.editorMaxWidth),
                    )
                }
            }
        }
    }
}

/**
 * Lays out the loaded insight as one scrolling column: text first, then the evidence and
 * prospective cards, the two buttons, and the advanced card when toggled on.
 */
@Composable
private fun InsightDetailContent(
    state: InsightDetailUiState.Content,
    onSupportingEntries: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // Keyed by the pattern id, so the toggle survives recreation but falls back to hidden when a
    // different pattern is shown.
    var advancedVisible by rememberSaveable(state.pattern.id) { mutableStateOf(false) }
    // padding comes after verticalScroll, so the vertical padding sits inside the scrolled content
    // and scrolls away with it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = dimensions.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
    ) {
        Text(
            text = state.insight.title,
            style = MeldeliaTextStyles.screenTitle,
            color = MeldeliaColors.textPrimary,
            modifier = Modifier.semantics { heading() },
        )
        // The subject line is left out entirely when the insight has none, so no empty text takes
        // up spacing.
        state.insight.subject?.let { subject ->
            Text(
                text = subject,
                style = MeldeliaTextStyles.cardTitle,
                color = MeldeliaColors.functionalBlue,
            )
        }
        Text(
            text = state.insight.summary,
            style = MeldeliaTextStyles.body,
            color = MeldeliaColors.textSecondary,
        )
        Text(
            text = stringResource(state.insight.stage.labelResource()),
            style = MeldeliaTextStyles.label,
            color = MeldeliaColors.functionalTeal,
        )
        // Passing the inverse of the toggle makes the effect size appear in the evidence card
        // while the advanced card is hidden, and only in the advanced card while it is shown.
        EvidenceSummaryCard(state.pattern, showEffect = !advancedVisible)
        ProspectiveCard(state.pattern.metrics)
        SecondaryButton(
            text = stringResource(R.string.patterns_supporting_entries_action),
            onClick = onSupportingEntries,
            fullWidth = true,
        )
        SecondaryButton(
            text = stringResource(
                if (advancedVisible) R.string.patterns_hide_advanced else R.string.patterns_show_advanced,
            ),
            onClick = { advancedVisible = !advancedVisible },
            fullWidth = true,
        )
        if (advancedVisible) {
            // Attention-effect patterns never get an effect-size line in either card, because both
            // cards exclude that kind.
            AdvancedStatisticsCard(state.pattern.metrics, state.pattern.kind != PatternKind.AttentionEffect)
        }
    }
}

/**
 * Builds the always-visible evidence lines, adding each optional metric only when it is non-null,
 * and always ends with a robustness line.
 */
@Composable
private fun EvidenceSummaryCard(pattern: Pattern, showEffect: Boolean) {
    val dimensions = LocalMeldeliaDimensions.current
    val metrics = pattern.metrics
    MeldeliaCard(
        accent = MeldeliaAccent.Teal,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            MetricHeading(stringResource(R.string.patterns_detail_evidence_summary))
            MetricLine(stringResource(R.string.patterns_detail_observed, metrics.observedCount))
            // The before rate, after rate and matched window appear only for metrics that carry an
            // attention effect, and the rates always show exactly one decimal.
            metrics.attentionEffect?.let { effect ->
                MetricLine(
                    stringResource(
                        R.string.attention_effect_before_rate,
                        attentionRate(effect.beforeRatePerWeek, currentLocale()),
                    ),
                )
                MetricLine(
                    stringResource(
                        R.string.attention_effect_after_rate,
                        attentionRate(effect.afterRatePerWeek, currentLocale()),
                    ),
                )
                // toDays gives whole days as a Long; clamping to Int.MAX_VALUE before toInt stops
                // a huge window from wrapping to a negative plural quantity.
                val days = effect.matchedWindow.toDays().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                MetricLine(
                    pluralStringResource(R.plurals.attention_effect_matched_window_days, days, days),
                )
            }
            metrics.expectedCount?.let { expected ->
                MetricLine(stringResource(R.string.patterns_detail_expected, metricNumber(expected)))
            }
            metrics.lift?.let { lift ->
                MetricLine(stringResource(R.string.patterns_detail_lift, metricNumber(lift)))
            }
            // Both conditions must hold: the toggle has not moved the line to the advanced card,
            // and the pattern is not an attention effect.
            if (showEffect && pattern.kind != PatternKind.AttentionEffect) {
                metrics.effectSize?.let { effectSize ->
                    MetricLine(stringResource(R.string.patterns_detail_effect, metricNumber(effectSize)))
                }
            }
            // A span of 1 selects the singular form; the clamped Int only chooses the plural
            // category, while the original Long is the formatted argument, so the shown number is
            // never clamped.
            metrics.recurrenceSpanDays?.let { span ->
                val days = span.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                MetricLine(pluralStringResource(R.plurals.patterns_detail_span, days, span))
            }
            metrics.averageSignificance?.let { significance ->
                MetricLine(
                    stringResource(R.string.patterns_detail_significance, metricNumber(significance)),
                )
            }
            // When robustness is null, the chosen resource is formatted with no arguments;
            // otherwise it also gets the floored whole percent, so 0.876 is passed as 87.
            val robustness = metrics.robustness
            val robustnessResource = robustnessConclusionResource(adjustmentConclusionFor(robustness))
            val robustnessText = when (robustness) {
                null -> stringResource(robustnessResource)
                else -> stringResource(robustnessResource, robustnessWholePercent(robustness))
            }
            // The robustness conclusion text is nested inside a second template, so this line
            // always appears, even when robustness was not evaluated.
            MetricLine(stringResource(R.string.patterns_detail_robustness, robustnessText))
        }
    }
}

/**
 * Shows how the pattern fares after its discovery point, or a single unavailable line when there
 * is no discovery checkpoint.
 */
@Composable
private fun ProspectiveCard(metrics: PatternMetrics) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(accent = MeldeliaAccent.Blue, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            MetricHeading(stringResource(R.string.patterns_detail_prospective_heading))
            val checkpoint = metrics.discoveryCheckpoint
            // Without a checkpoint, neither the status label nor the historical or future lines
            // are shown, so every line below depends on it.
            if (checkpoint == null) {
                MetricLine(stringResource(R.string.patterns_detail_prospective_unavailable))
            } else {
                // The status label comes first, followed by the historical figures captured at the
                // checkpoint.
                MetricLine(stringResource(labelResource(metrics.prospectiveStatus)))
                MetricHeading(stringResource(R.string.patterns_detail_historical_heading))
                MetricLine(
                    stringResource(
                        R.string.patterns_detail_historical_training_entries,
                        checkpoint.trainingEntryCount,
                    ),
                )
                MetricLine(
                    stringResource(R.string.patterns_detail_historical_observed, checkpoint.historicalObservedCount),
                )
                MetricLine(
                    stringResource(
                        R.string.patterns_detail_historical_expected,
                        metricNumber(checkpoint.historicalExpectedCount),
                    ),
                )
                MetricLine(
                    stringResource(
                        R.string.patterns_detail_historical_lift,
                        metricNumber(checkpoint.historicalLift),
                    ),
                )
                MetricLine(
                    stringResource(
                        R.string.patterns_detail_historical_effect,
                        metricNumber(checkpoint.historicalEffectSize),
                    ),
                )
                MetricLine(
                    stringResource(
                        R.string.patterns_detail_historical_adjusted_probability,
                        metricNumber(checkpoint.historicalFdrAdjustedProbability),
                    ),
                )
                // A missing historical robustness falls back to the same not-evaluated text used
                // by the evidence card, instead of a percent.
                MetricLine(
                    stringResource(
                        R.string.patterns_detail_historical_robustness,
                        checkpoint.historicalRobustness?.let { stringResource(
                            R.string.patterns_detail_historical_robustness_percent,
                            robustnessWholePercent(it),
                        ) } ?: stringResource(R.string.patterns_robustness_not_evaluated),
                    ),
                )
                // Same split as the evidence span: the clamped Int picks the plural form and the
                // raw Long is displayed.
                MetricLine(
                    pluralStringResource(
                        R.plurals.patterns_detail_historical_span,
                        checkpoint.historicalRecurrenceSpanDays.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                        checkpoint.historicalRecurrenceSpanDays,
                    ),
                )
            }
            // Future figures need both a checkpoint and prospective metrics; when either is null,
            // the card ends after the historical block.
            if (checkpoint != null) {
                metrics.prospectiveMetrics?.let { prospective ->
                    MetricLine(stringResource(R.string.patterns_detail_future_entries, prospective.futureEntryCount))
                    MetricLine(
                        stringResource(R.string.patterns_detail_future_observed, prospective.futureObservedCount),
                    )
                    MetricLine(
                        stringResource(
                            R.string.patterns_detail_future_expected,
                            metricNumber(prospective.futureExpectedCount),
                        ),
                    )
                    // Future lift is optional even when prospective metrics exist, so it can be
                    // missing while the counts are shown.
                    prospective.futureLift?.let { lift ->
                        MetricLine(stringResource(R.string.patterns_detail_future_lift, metricNumber(lift)))
                    }
                    // Retention is a fraction turned into a rounded percent, so 0.834 shows as 83
                    // and 0.835 as 84.
                    prospective.historicalLiftRetention?.let { retention ->
                        MetricLine(
                            stringResource(
                                R.string.patterns_detail_lift_retention,
                                (retention * 100.0).roundToInt(),
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lists the statistical detail behind the pattern, one line per non-null value, plus sample size,
 * which is always present.
 */
@Composable
private fun AdvancedStatisticsCard(metrics: PatternMetrics, showEffect: Boolean) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(accent = MeldeliaAccent.Violet, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            metrics.rawProbability?.let { probability ->
                MetricLine(stringResource(R.string.patterns_advanced_raw_probability, metricNumber(probability)))
            }
            metrics.fdrAdjustedProbability?.let { probability ->
                MetricLine(
                    stringResource(R.string.patterns_advanced_adjusted_probability, metricNumber(probability)),
                )
            }
            metrics.permutationCount?.let { permutations ->
                MetricLine(
                    stringResource(R.string.patterns_advanced_permutations, integerNumber(permutations)),
                )
            }
            metrics.extremePermutationCount?.let { extremes ->
                MetricLine(
                    stringResource(R.string.patterns_advanced_extreme_permutations, integerNumber(extremes)),
                )
            }
            // The one unconditional line, so an otherwise empty pattern still shows its sample
            // size here.
            MetricLine(
                stringResource(R.string.patterns_advanced_sample_size, integerNumber(metrics.sampleSize)),
            )
            // The caller sets showEffect to false for attention-effect patterns, matching the
            // evidence card's exclusion.
            if (showEffect) {
                metrics.effectSize?.let { effectSize ->
                    MetricLine(stringResource(R.string.patterns_detail_effect, metricNumber(effectSize)))
                }
            }
            // An empty confounder list skips the line, so no template is shown with a blank value.
            if (metrics.testedConfounders.isNotEmpty()) {
                MetricLine(
                    stringResource(
                        R.string.patterns_advanced_tested_confounders,
                        localizedConfounderList(metrics.testedConfounders),
                    ),
                )
            }
            // The dominant confounder goes through the same key-to-label mapping as the tested
            // list, so unknown keys show the generic label.
            metrics.dominantConfounder?.let { confounder ->
                MetricLine(
                    stringResource(
                        R.string.patterns_advanced_dominant_confounder,
                        stringResource(confounderLabelResource(confounder)),
                    ),
                )
            }
            metrics.rawLift?.let { lift ->
                MetricLine(stringResource(R.string.patterns_advanced_raw_lift, metricNumber(lift)))
            }
            metrics.adjustedLift?.let { lift ->
                MetricLine(stringResource(R.string.patterns_advanced_adjusted_lift, metricNumber(lift)))
            }
            // The source version is shown as given, not formatted as a number.
            metrics.discoveryCheckpoint?.let { checkpoint ->
                MetricLine(
                    stringResource(R.string.patterns_advanced_source_version, checkpoint.sourceVersion),
                )
            }
        }
    }
}

/**
 * Marked as a semantics heading, so accessibility services can jump between card sections.
 */
@Composable
private fun MetricHeading(text: String) {
    Text(
        text = text,
        style = MeldeliaTextStyles.cardTitle,
        color = MeldeliaColors.textPrimary,
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * Plain secondary text for one metric; every value line in the three cards goes through here so
 * they share one style.
 */
@Composable
private fun MetricLine(text: String) {
    Text(
        text = text,
        style = MeldeliaTextStyles.supportingBody,
        color = MeldeliaColors.textSecondary,
    )
}

/**
 * Shows up to six decimals with trailing zeros dropped and no grouping, so 1.5 shows as "1.5",
 * 0.12345678 as "0.123457", and 12345.0 as "12345"; the decimal separator follows the locale.
 */
@Composable
private fun metricNumber(value: Double): String {
    // A new formatter is built on every call, since NumberFormat instances keep mutable settings.
    val formatter = NumberFormat.getNumberInstance(currentLocale()).apply {
        maximumFractionDigits = MAXIMUM_METRIC_FRACTION_DIGITS
        minimumFractionDigits = 0
        isGroupingUsed = false
    }
    return formatter.format(value)
}

/**
 * Unlike metricNumber, this keeps the locale's default grouping, so 10000 shows as "10,000" in an
 * English locale.
 */
@Composable
private fun integerNumber(value: Int): String = NumberFormat.getIntegerInstance(currentLocale()).format(value)

/**
 * Turns the Compose locale into a java.util.Locale through its language tag, for the java.text
 * formatters; it only reads a composition local, which is what ReadOnlyComposable allows.
 */
@Composable
@ReadOnlyComposable
fun currentLocale(): Locale = Locale.forLanguageTag(ComposeLocale.current.toLanguageTag())

/**
 * Always shows exactly one decimal with no grouping, so 2.0 shows as "2.0" and 12.34 as "12.3"; it
 * takes the locale as a parameter because it is not composable.
 */
fun attentionRate(value: Double, locale: Locale): String {
    val format = NumberFormat.getNumberInstance(locale).apply {
        minimumFractionDigits = 1
        maximumFractionDigits = 1
        isGroupingUsed = false
    }
    return format.format(value)
}

/**
 * Caps the decimals shown by metricNumber; values smaller than half of 0.000001 show as "0".
 */
private const val MAXIMUM_METRIC_FRACTION_DIGITS = 6

/**
 * Keeps the input order and joins the labels with the default ", " separator; two unknown keys
 * both map to the generic label, so it can appear twice.
 */
@Composable
private fun localizedConfounderList(keys: List<String>): String = buildList {
    for (key in keys) {
        add(stringResource(confounderLabelResource(key)))
    }
}.joinToString()

/**
 * A null conclusion means not evaluated; each non-null conclusion has its own text.
 */
fun robustnessConclusionResource(conclusion: AdjustmentConclusion?): Int = when (conclusion) {
    null -> R.string.patterns_robustness_not_evaluated
    AdjustmentConclusion.RemainsPresent -> R.string.patterns_robustness_remains_present
    AdjustmentConclusion.WeakensSubstantially -> R.string.patterns_robustness_weakens_substantially
    AdjustmentConclusion.Weakens -> R.string.patterns_robustness_weakens
}

/**
 * BigDecimal.valueOf goes through the Double's decimal string, so 0.29 gives exactly 29; plain
 * 0.29 * 100 is 28.999999999999996, which would floor to 28. FLOOR always rounds down, so 0.999
 * gives 99. NaN or infinite input throws NumberFormatException, and results beyond Int range throw
 * ArithmeticException from intValueExact.
 */
fun robustnessWholePercent(value: Double): Int = BigDecimal
    .valueOf(value)
    .movePointRight(2)
    .setScale(0, RoundingMode.FLOOR)
    .intValueExact()

/**
 * Both the plain and the dominant_ form of a key map to one label; any key not listed, including
 * an empty one, gets the generic other label rather than failing.
 */
fun confounderLabelResource(key: String): Int = when (key) {
    "dominant_person", "person" -> R.string.patterns_context_person
    "dominant_location", "location" -> R.string.patterns_context_location
    "dominant_tag", "tag" -> R.string.patterns_context_tag
    "weekday_weekend" -> R.string.patterns_context_weekday_weekend
    "time_of_day" -> R.string.patterns_context_time_of_day
    "significance" -> R.string.patterns_context_significance
    "burst_period" -> R.string.patterns_context_burst_period
    else -> R.string.patterns_context_other
}

/**
 * As an expression-bodied when on an enum, it must cover every ProspectiveStatus, so adding a
 * status will not compile until it has a label here.
 */
private fun labelResource(status: ProspectiveStatus): Int = when (status) {
    ProspectiveStatus.NotEnoughFutureData -> R.string.patterns_prospective_not_enough_data
    ProspectiveStatus.Pending -> R.string.patterns_prospective_pending
    ProspectiveStatus.Continuing -> R.string.patterns_prospective_continuing
    ProspectiveStatus.Strengthening -> R.string.patterns_prospective_strengthening
    ProspectiveStatus.Weakening -> R.string.patterns_prospective_weakening
    ProspectiveStatus.NotReproduced -> R.string.patterns_prospective_not_reproduced
}
