/*
 * Lists the kinds of ordinary cause an explanation can name: language, events, exposure, priming,
 * context, matching breadth, media and chance. Each has a snake_case storage key, and
 * CandidateExplanation carries exactly one of them.
 */
package com.meldelia.app.core.analysis.semantic

enum class ExplanationCategory(override val storageKey: String) : SemanticStorageKey {
  COMMON_LANGUAGE("common_language"),
  /**
   * Uses the same key string as ReasonCode.COMMON_EVENT, so a key is unique only within its own
   * enum.
   */
  COMMON_EVENT("common_event"),
  HIGH_EXPOSURE("high_exposure"),
  ATTENTIONAL_PRIMING("attentional_priming"),
  ENVIRONMENTAL_PREDICTABILITY("environmental_predictability"),
  BROAD_THEME("broad_theme"),
  INTERPRETATION_FLEXIBILITY("interpretation_flexibility"),
  REPEATED_SOURCE("repeated_source"),
  ROUTINE_EXPOSURE("routine_exposure"),
  SEMANTIC_ASSOCIATION("semantic_association"),
  RETROSPECTIVE_MATCHING("retrospective_matching"),
  MULTIPLE_MATCH_OPPORTUNITIES("multiple_match_opportunities"),
  THEME_EXPANSION("theme_expansion"),
  RECENT_EXPOSURE("recent_exposure"),
  SEASONAL_CONTEXT("seasonal_context"),
  LOCATION_CONTEXT("location_context"),
  MEDIA_CONTEXT("media_context"),
  RANDOM_COINCIDENCE("random_coincidence"),
  /**
   * Uses the same key as ReasonCode.INSUFFICIENT_INFORMATION, in a separate enum.
   */
  INSUFFICIENT_INFORMATION("insufficient_information"),
}
