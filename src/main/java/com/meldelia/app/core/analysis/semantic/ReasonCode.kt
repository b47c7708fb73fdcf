/*
 * Names single findings that back an explanation or a related-entry link. CandidateExplanation and
 * RelatedEntryClassification each accept at most six codes, and none may repeat.
 */
package com.meldelia.app.core.analysis.semantic

enum class ReasonCode(override val storageKey: String) : SemanticStorageKey {
  EXACT_WORD_MATCH("exact_word_match"),
  EXACT_PHRASE_MATCH("exact_phrase_match"),
  EXACT_CONCEPT_MATCH("exact_concept_match"),
  BROAD_SEMANTIC_ASSOCIATION("broad_semantic_association"),
  COMMON_WORD("common_word"),
  COMMON_EVENT("common_event"),
  COMMON_CONTEXT("common_context"),
  HIGH_VOLUME_MEDIA_SOURCE("high_volume_media_source"),
  RECENT_THEME_ATTENTION("recent_theme_attention"),
  MULTIPLE_SEMANTIC_PATHS("multiple_semantic_paths"),
  BROAD_TRIGGER("broad_trigger"),
  BROAD_MATCH_CRITERIA("broad_match_criteria"),
  ENVIRONMENT_SUPPORTS_MATCH("environment_supports_match"),
  /**
   * This code and SHARED_CONTEXT reuse the key strings of RelatedEntryRelationship.SHARED_SOURCE
   * and SHARED_CONTEXT, but in a separate enum.
   */
  SHARED_SOURCE("shared_source"),
  SHARED_CONTEXT("shared_context"),
  LIMITED_CONTEXT("limited_context"),
  INSUFFICIENT_INFORMATION("insufficient_information"),
}
