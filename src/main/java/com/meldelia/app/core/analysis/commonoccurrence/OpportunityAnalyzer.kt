/*
 * Turns where a coincidence came from, how far apart its events were, and any activity patterns
 * into one opportunity score with a confidence. analyze gathers at most one signal of each kind: a
 * source value from config or matched custom text, a time value from the gap category or a
 * log-scaled custom duration, and the highest activity value. Kinds that cannot be mapped are left
 * out rather than scored as zero.
 */
package com.meldelia.app.core.analysis.commonoccurrence

import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.TimeGap
import com.meldelia.app.core.model.TimeGapCategory
import kotlin.math.ln1p

/**
 * Estimates opportunity deterministically from source, time, and activity signals.
 * A single available signal is used as is; multiple signals are combined as
 * 1 - product(1 - x_i).
 */
class OpportunityAnalyzer(
    private val config: CommonOccurrenceConfig = CommonOccurrenceConfig.Production
) {

    /**
     * No mapped signal gives Unavailable; one signal is returned as is with confidence 0.70, while
     * two or three are combined with confidence 1.0.
     */
    fun analyze(
        source: SourceContext?,
        timeGap: TimeGap?,
        activitySignals: List<ActivityOpportunity> = emptyList()
    ): ComponentScore {
        val signals = buildList {
            source?.let { sourceSignal(it)?.let(::add) }
            timeGap?.let { timeSignal(it)?.let(::add) }
            // Only the strongest activity counts, so repeating an activity in the list does not
            // raise the score; an empty list adds nothing.
            activitySignals.maxOfOrNull(::activitySignal)?.let(::add)
        }

        if (signals.isEmpty()) return ComponentScore.Unavailable
        val opportunity = if (signals.size == 1) {
            signals.single()
        } else {
            // Chance that no signal gives an opportunity, treating them as independent; e.g.
            // source 0.5 and time 0.35 give 0.5 × 0.65 = 0.325, so opportunity is 0.675.
            val noOpportunity = signals.fold(1.0) { remaining, signal -> remaining * (1.0 - signal) }
            1.0 - noOpportunity
        }
        return ComponentScore(
            opportunity,
            if (signals.size == 1) SINGLE_SIGNAL_CONFIDENCE else 1.0
        )
    }

    private fun sourceSignal(context: SourceContext): Double? = when (context.source) {
        SynchronicitySource.Internet -> config.internetSourceOpportunity
        SynchronicitySource.Tv, SynchronicitySource.Radio -> config.broadcastSourceOpportunity
        SynchronicitySource.Music -> config.musicSourceOpportunity
        SynchronicitySource.PhysicalWorld -> config.physicalWorldSourceOpportunity
        SynchronicitySource.Conversation -> config.conversationSourceOpportunity
        SynchronicitySource.Book -> config.bookSourceOpportunity
        SynchronicitySource.Thought -> config.thoughtSourceOpportunity
        // Free text is normalized first, so "Social-Media!" becomes "social media" and matches;
        // unlisted text yields null and drops the source signal.
        SynchronicitySource.Other -> when (normalizedCustomSource(context.customSource)) {
            "physical world", "home", "work", "outdoors", "store", "vehicle" ->
                config.physicalWorldSourceOpportunity
            "thought", "internal thought" -> config.thoughtSourceOpportunity
            "web", "internet", "social media" -> config.internetSourceOpportunity
            "dream" -> config.dreamSourceOpportunity
            else -> null
        }
    }

    /**
     * Fixed values rise with the gap length; Unspecified gives null, so no time signal is added.
     */
    private fun timeSignal(timeGap: TimeGap): Double? = when (timeGap.category) {
        TimeGapCategory.Unspecified -> null
        TimeGapCategory.SameMoment -> 0.05
        TimeGapCategory.UnderOneSecond -> 0.10
        TimeGapCategory.OneToFiveSeconds -> 0.15
        TimeGapCategory.FiveToThirtySeconds -> 0.25
        TimeGapCategory.ThirtySecondsToTwoMinutes -> 0.35
        TimeGapCategory.SeveralMinutes -> 0.50
        TimeGapCategory.Custom -> {
            // Zero, negative or absent durations give null; otherwise fractional nanos are kept,
            // e.g. 90 s maps to ln(91)/ln(604801) ≈ 0.34, and anything past a week is clamped to
            // 1.0.
            val seconds = timeGap.customDuration
                ?.takeIf { !it.isZero && !it.isNegative }
                ?.let { duration -> duration.seconds + duration.nano / NANOS_PER_SECOND }
            // Log-scaled against a one-week window
            seconds?.let {
                (ln1p(it) / ln1p(MAXIMUM_CUSTOM_WINDOW_SECONDS)).coerceIn(0.0, 1.0)
            }
        }
    }

    private fun activitySignal(activity: ActivityOpportunity): Double = when (activity) {
        ActivityOpportunity.CONTINUOUS -> config.continuousActivityOpportunity
        ActivityOpportunity.FREQUENT -> config.frequentActivityOpportunity
        ActivityOpportunity.REPEATED_ENVIRONMENT -> config.repeatedEnvironmentOpportunity
    }

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000.0
        const val MAXIMUM_CUSTOM_WINDOW_SECONDS = 7.0 * 24.0 * 60.0 * 60.0
        const val SINGLE_SIGNAL_CONFIDENCE = 0.70
    }
}

/**
 * Other sources are identified by their normalized custom text, null when it has no letters or
 * digits; all other sources use their storageKey.
 */
internal fun normalizedSourceIdentity(context: SourceContext): String? = when (context.source) {
    SynchronicitySource.Other -> normalizedCustomSource(context.customSource)
    else -> context.source.storageKey
}

/**
 * Lowercases, keeps runs of a–z and 0–9 joined by single spaces, so " Home / Work " becomes "home
 * work"; null input, or text without such runs, yields null.
 */
internal fun normalizedCustomSource(value: String?): String? =
    value?.lowercase()
        ?.let { lowered ->
            Regex("[a-z0-9]+").findAll(lowered).joinToString(" ", transform = MatchResult::value)
        }
        ?.takeIf { it.isNotBlank() }
