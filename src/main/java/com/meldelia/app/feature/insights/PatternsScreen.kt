/*
 * Renders the patterns screen as a header over a width-capped lazy list whose items depend on the
 * UI state: a loading message, an error with retry, or the analysis content. For content,
 * patternsContent adds a privacy note, the capability card, optional semantic-journal and
 * everyday-exposure cards, then up to three top insights and every insight again grouped by
 * section. Each insight card looks up its Pattern in a map built from the same snapshot, so every
 * insight's patternId must name a pattern in that snapshot. Small extension functions turn
 * capability, section and evidence-stage values into string resources and card accents.
 */
package com.meldelia.app.feature.insights

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.analysis.commonoccurrence.EverydayExposureSummary
import com.meldelia.app.core.analysis.patterns.AnalysisCapability
import com.meldelia.app.core.analysis.patterns.EvidenceStage
import com.meldelia.app.core.analysis.patterns.Insight
import com.meldelia.app.core.analysis.patterns.Pattern
import com.meldelia.app.core.analysis.patterns.PatternSection
import com.meldelia.app.core.analysis.patterns.PatternsSnapshot
import com.meldelia.app.core.analysis.semantic.SemanticCount
import com.meldelia.app.core.analysis.semantic.SemanticJournalSummary
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.colors
import com.meldelia.app.core.designsystem.theme.screenPaddingFor
import com.meldelia.app.core.designsystem.theme.windowWidthClass
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.ErrorState
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.core.ui.SectionHeader

/**
 * Applied to the LazyColumn below; internal so other code in the module can match the scrollable
 * content by the same tag.
 */
internal const val PATTERNS_CONTENT_TEST_TAG = "patterns-content"
/**
 * How many insights the top section shows; take on a shorter list simply returns all of them.
 */
private const val TOP_INSIGHT_LIMIT = 3

/**
 * Stateless screen: it reads only the state it is given and forwards every user action through the
 * callbacks, with onInsightSelected receiving the pattern id of the tapped insight.
 */
@Composable
internal fun PatternsScreen(
    state: PatternsUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onInsightSelected: (String) -> Unit,
    onEverydayExposure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.patterns_title),
            onBack = onBack,
            subtitle = stringResource(R.string.patterns_subtitle),
        )
        // weight(1f) gives the list whatever height the header leaves, and BoxWithConstraints
        // exposes maxWidth so the window class and horizontal padding follow the space actually
        // available here.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val windowClass = windowWidthClass(dimensions, maxWidth)
            val screenPadding = screenPaddingFor(dimensions, windowClass)
            // TopCenter keeps the list horizontally centred when its width cap is narrower than
            // the screen.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // widthIn is applied before fillMaxWidth, so the list fills the width only up to
                // homeTimelineMaxWidth.
                LazyColumn(
                    modifier = Modifier
                        .widthIn(max = dimensions.homeTimelineMaxWidth)
                        .fillMaxWidth()
                        .testTag(PATTERNS_CONTENT_TEST_TAG),
                    contentPadding = PaddingValues(
                        start = screenPadding,
                        top = dimensions.spacing.lg,
                        end = screenPadding,
                        bottom = dimensions.spacing.xxxl,
                    ),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                ) {
                    // Loading and Error each add one item with a fixed key; Content adds a
                    // variable set of items.
                    when (state) {
                        PatternsUiState.Loading -> item(key = "patterns-loading") {
                            LoadingState(message = stringResource(R.string.patterns_loading))
                        }
                        PatternsUiState.Error -> item(key = "patterns-error") {
                            ErrorState(
                                icon = ImageVector.vectorResource(R.drawable.ic_warning),
                                title = stringResource(R.string.patterns_error_title),
                                body = stringResource(R.string.patterns_error_body),
                                actionLabel = stringResource(R.string.retry),
                                onAction = onRetry,
                            )
                        }
                        is PatternsUiState.Content -> patternsContent(
                            snapshot = state.snapshot,
                            everydayExposure = state.everydayExposure,
                            semanticSummary = state.semanticSummary,
                            onInsightSelected = onInsightSelected,
                            onEverydayExposure = onEverydayExposure,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Not composable itself: it runs inside the LazyColumn builder and only registers keyed items,
 * whose lambdas are composed later as they scroll into view. Order of registration is the
 * on-screen order.
 */
private fun LazyListScope.patternsContent(
    snapshot: PatternsSnapshot,
    everydayExposure: EverydayExposureSummary?,
    semanticSummary: SemanticJournalSummary?,
    onInsightSelected: (String) -> Unit,
    onEverydayExposure: () -> Unit,
) {
    // associateBy keeps the last pattern when two share an id.
    val patternsById = snapshot.patterns.associateBy(Pattern::id)
    item(key = "patterns-privacy") {
        Text(
            text = stringResource(R.string.patterns_local_privacy),
            color = MeldeliaColors.textMuted,
            style = MeldeliaTextStyles.caption,
        )
    }
    item(key = "patterns-capability") {
        CapabilityCard(snapshot)
    }
    // A summary with zero analysed entries is treated the same as no summary, so the card never
    // reports empty coverage.
    if (semanticSummary != null && semanticSummary.analyzedCount > 0) {
        item(key = "patterns-semantic-summary") {
            SemanticJournalCard(semanticSummary)
        }
    }
    // The exposure card is added whenever a summary exists, with no further check on its contents.
    if (everydayExposure != null) {
        item(key = "patterns-everyday-exposure") {
            EverydayExposureCard(
                summary = everydayExposure,
                onClick = onEverydayExposure,
            )
        }
    }

    // With no insights the list ends after the cards above; no headings are added.
    if (snapshot.insights.isEmpty()) return

    item(key = "patterns-top-heading") {
        SectionHeader(title = stringResource(R.string.patterns_top_insights))
    }

    // The first three insights in snapshot order. Each also appears again in its section below, so
    // the key prefixes differ ("patterns-top-" versus "patterns-section-"); LazyColumn rejects
    // duplicate keys.
    snapshot.insights.take(TOP_INSIGHT_LIMIT).forEach { insight ->
        item(key = "patterns-top-${insight.id}") {
            // getValue throws NoSuchElementException when the snapshot holds no pattern with this
            // insight's patternId.
            InsightCard(
                insight = insight,
                pattern = patternsById.getValue(insight.patternId),
                onClick = { onInsightSelected(insight.patternId) },
            )
        }
    }

    // Sections follow the enum's declaration order, not the order insights arrive in; inside a
    // section, filter keeps snapshot order. Each section scans the whole insight list.
    PatternSection.entries.forEach { section ->
        val insights = snapshot.insights.filter { it.section == section }
        // Sections with no insights get no header.
        if (insights.isEmpty()) return@forEach
        item(key = "patterns-section-${section.name}") {
            SectionHeader(title = stringResource(section.titleResource()))
        }
        insights.forEach { insight ->
            item(key = "patterns-section-${section.name}-${insight.id}") {
                InsightCard(
                    insight = insight,
                    pattern = patternsById.getValue(insight.patternId),
                    onClick = { onInsightSelected(insight.patternId) },
                )
            }
        }
    }
}

/**
 * Violet card summarising the semantic journal analysis: coverage as analysed versus total
 * entries, then optional lines for themes, the leading exposure source and theme expansions.
 */
@Composable
private fun SemanticJournalCard(
    summary: SemanticJournalSummary,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Violet) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = stringResource(R.string.semantic_journal_title),
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.cardTitle,
            )
            Text(
                text = stringResource(
                    R.string.semantic_journal_coverage,
                    summary.analyzedCount,
                    summary.totalCount,
                ),
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.supportingBody,
            )
            // At most three themes; takeIf turns an empty list into null so the line is skipped.
            // joinToString uses ", ", giving text such as "sleep (4), work (2)".
            summary.themeCounts.take(3).takeIf(List<SemanticCount>::isNotEmpty)?.let { themes ->
                Text(
                    text = stringResource(
                        R.string.semantic_journal_themes,
                        themes.joinToString { "${it.displayName} (${it.count})" },
                    ),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
            }
            // Only the first exposure source is shown, its storage key with underscores turned
            // into spaces, so "morning_commute" reads "morning commute".
            summary.exposureSourceCounts.firstOrNull()?.let { source ->
                Text(
                    text = stringResource(
                        R.string.semantic_journal_source,
                        source.source.storageKey.replace('_', ' '),
                        source.count,
                    ),
                    color = MeldeliaColors.textMuted,
                    style = MeldeliaTextStyles.caption,
                )
            }
            // Expansions are listed by normalized theme, joined with ", ".
            if (summary.themeExpansions.isNotEmpty()) {
                Text(
                    text = stringResource(
                        R.string.semantic_journal_expansion,
                        summary.themeExpansions.joinToString { it.normalizedTheme },
                    ),
                    color = MeldeliaColors.textMuted,
                    style = MeldeliaTextStyles.caption,
                )
            }
        }
    }
}

/**
 * Teal, clickable card showing the everyday-exposure percentage; tapping it calls onClick.
 */
@Composable
private fun EverydayExposureCard(
    summary: EverydayExposureSummary,
    onClick: () -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // Resolved here because stringResource is composable and the semantics lambda below is not.
    val openDescription = stringResource(R.string.everyday_exposure_open_description)
    // mergeDescendants folds the card's texts into one accessibility node announced with this
    // description, and Role.Button marks it as a button; defaultMinSize keeps the card at least
    // one touch target tall.
    MeldeliaCard(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = dimensions.minimumTouchTarget)
            .semantics(mergeDescendants = true) {
                contentDescription = openDescription
            }
            .clickable(
                role = Role.Button,
                onClick = onClick,
            ),
        accent = MeldeliaAccent.Teal,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = stringResource(R.string.everyday_exposure_title),
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.cardTitle,
            )
            Text(
                text = stringResource(
                    R.string.everyday_exposure_summary,
                    summary.percentage,
                ),
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.supportingBody,
            )
            Text(
                text = stringResource(R.string.everyday_exposure_supporting),
                color = MeldeliaColors.textMuted,
                style = MeldeliaTextStyles.caption,
            )
        }
    }
}

/**
 * Blue card stating how many entries were analysed, the current analysis capability and how far
 * the next capability is.
 */
@Composable
private fun CapabilityCard(snapshot: PatternsSnapshot) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Blue) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            // entryCount serves both as the plural quantity and as the number formatted into the
            // text.
            Text(
                text = pluralStringResource(
                    R.plurals.patterns_analyzed_count,
                    snapshot.entryCount,
                    snapshot.entryCount,
                ),
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.cardTitle,
            )
            Text(
                text = stringResource(R.string.patterns_available_analysis),
                color = MeldeliaColors.textMuted,
                style = MeldeliaTextStyles.caption,
            )
            Text(
                text = stringResource(snapshot.capability.labelResource()),
                color = MeldeliaColors.functionalBlue,
                style = MeldeliaTextStyles.label,
            )
            Text(
                text = progressText(snapshot),
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.supportingBody,
            )
        }
    }
}

/**
 * Clickable insight card whose accent follows the evidence stage. Attention-effect lines appear
 * only when the pattern's metrics carry an attention effect.
 */
@Composable
private fun InsightCard(
    insight: Insight,
    pattern: Pattern,
    onClick: () -> Unit,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // The same accent tints the card and the stage label's text colour further down.
    val accent = insight.stage.accent()
    // Resolved outside the semantics block, which cannot call composables; the insight title is
    // formatted into the spoken description.
    val openDescription = stringResource(R.string.patterns_open_insight_description, insight.title)
    MeldeliaCard(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = dimensions.minimumTouchTarget)
            .semantics(mergeDescendants = true) {
                contentDescription = openDescription
            }
            .clickable(
                role = Role.Button,
                onClick = onClick,
            ),
        accent = accent,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            Text(
                text = insight.title,
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.cardTitle,
            )
            // A pattern with an attention effect requires the insight to have a subject;
            // requireNotNull throws IllegalArgumentException if it is null.
            if (pattern.metrics.attentionEffect != null) {
                Text(
                    text = requireNotNull(insight.subject),
                    color = MeldeliaColors.functionalBlue,
                    style = MeldeliaTextStyles.label,
                )
            }
            Text(
                text = insight.summary,
                color = MeldeliaColors.textSecondary,
                style = MeldeliaTextStyles.supportingBody,
            )
            // The locale is read once and shared by both rate lines; the before and after weekly
            // rates go through attentionRate with it.
            pattern.metrics.attentionEffect?.let { effect ->
                val locale = currentLocale()
                Text(
                    text = stringResource(
                        R.string.attention_effect_before_rate,
                        attentionRate(effect.beforeRatePerWeek, locale),
                    ),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
                Text(
                    text = stringResource(
                        R.string.attention_effect_after_rate,
                        attentionRate(effect.afterRatePerWeek, locale),
                    ),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
                Text(
                    text = stringResource(R.string.attention_effect_explanation),
                    color = MeldeliaColors.textMuted,
                    style = MeldeliaTextStyles.caption,
                )
            }
            // The stage label reuses the accent's content colour so it matches the card tint.
            Text(
                text = stringResource(insight.stage.labelResource()),
                color = accent.colors().content,
                style = MeldeliaTextStyles.label,
            )
            // The supporting-entry count drives both plural selection and the displayed number.
            Text(
                text = pluralStringResource(
                    R.plurals.patterns_supporting_count,
                    insight.supportingEntryIds.size,
                    insight.supportingEntryIds.size,
                ),
                color = MeldeliaColors.textMuted,
                style = MeldeliaTextStyles.caption,
            )
        }
    }
}

/**
 * Top capability returns the "complete" text; otherwise the remaining count is the next threshold
 * minus entries so far. With entryCount 12 and nextCapabilityEntryCount 20, the plural gets 8.
 * requireNotNull throws with the given message when a lower capability has no threshold.
 */
@Composable
private fun progressText(snapshot: PatternsSnapshot): String {
    val resource = snapshot.capability.progressResource()
        ?: return stringResource(R.string.patterns_progress_complete)
    val target = requireNotNull(snapshot.nextCapabilityEntryCount) {
        "A non-robust capability must have a next entry threshold"
    }
    return progressPlural(resource, target - snapshot.entryCount)
}

/**
 * remaining is both the plural quantity and the format argument, so the wording and number always
 * agree.
 */
@Composable
private fun progressPlural(resource: Int, remaining: Int): String =
    pluralStringResource(resource, remaining, remaining)

/**
 * Exhaustive when with no else branch: a new AnalysisCapability value fails compilation until it
 * gets a label.
 */
private fun AnalysisCapability.labelResource(): Int = when (this) {
    AnalysisCapability.TotalsOnly -> R.string.patterns_capability_totals
    AnalysisCapability.Descriptive -> R.string.patterns_capability_descriptive
    AnalysisCapability.Preliminary -> R.string.patterns_capability_preliminary
    AnalysisCapability.Relationships -> R.string.patterns_capability_relationships
    AnalysisCapability.Robust -> R.string.patterns_capability_robust
}

/**
 * Each capability maps to the progress text for the next tier up; Robust is the top tier and
 * returns null, which progressText treats as complete.
 */
private fun AnalysisCapability.progressResource(): Int? = when (this) {
    AnalysisCapability.TotalsOnly -> R.plurals.patterns_progress_descriptive
    AnalysisCapability.Descriptive -> R.plurals.patterns_progress_preliminary
    AnalysisCapability.Preliminary -> R.plurals.patterns_progress_relationships
    AnalysisCapability.Relationships -> R.plurals.patterns_progress_robust
    AnalysisCapability.Robust -> null
}

/**
 * One title per section; exhaustive, so a new PatternSection needs a title here before the code
 * compiles.
 */
private fun PatternSection.titleResource(): Int = when (this) {
    PatternSection.EventRelationships -> R.string.patterns_section_event_relationships
    PatternSection.RecurringThemes -> R.string.patterns_section_recurring_themes
    PatternSection.TimePatterns -> R.string.patterns_section_time_patterns
    PatternSection.Trends -> R.string.patterns_section_trends
    PatternSection.Numbers -> R.string.patterns_section_numbers
    PatternSection.Significance -> R.string.patterns_section_significance
    PatternSection.ActivityAndSequences -> R.string.patterns_section_activity_sequences
}

/**
 * Internal rather than private, so other code in this module can show the same stage labels.
 */
internal fun EvidenceStage.labelResource(): Int = when (this) {
    EvidenceStage.Observed -> R.string.patterns_stage_observed
    EvidenceStage.Emerging -> R.string.patterns_stage_emerging
    EvidenceStage.Supported -> R.string.patterns_stage_supported
    EvidenceStage.Strong -> R.string.patterns_stage_strong
    EvidenceStage.HighlyConsistent -> R.string.patterns_stage_highly_consistent
}

/**
 * Fixed stage-to-accent pairing used for insight cards; MeldeliaAccent has no ordering that this
 * relies on.
 */
private fun EvidenceStage.accent(): MeldeliaAccent = when (this) {
    EvidenceStage.Observed -> MeldeliaAccent.Blue
    EvidenceStage.Emerging -> MeldeliaAccent.Amber
    EvidenceStage.Supported -> MeldeliaAccent.Teal
    EvidenceStage.Strong -> MeldeliaAccent.Violet
    EvidenceStage.HighlyConsistent -> MeldeliaAccent.Rose
}
