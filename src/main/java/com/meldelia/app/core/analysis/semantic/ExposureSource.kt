/*
 * Names where exposure came from, such as media, conversation or places, each with a snake_case
 * storage key.
 */
package com.meldelia.app.core.analysis.semantic

enum class ExposureSource(override val storageKey: String) : SemanticStorageKey {
  TV("tv"),
  RADIO("radio"),
  SOCIAL_MEDIA("social_media"),
  INTERNET("internet"),
  CONVERSATION("conversation"),
  MUSIC("music"),
  PODCAST("podcast"),
  WORK("work"),
  DRIVING("driving"),
  HOME("home"),
  OUTDOORS("outdoors"),
  TEXT_MESSAGE("text_message"),
  NEWS("news"),
  ADVERTISING("advertising"),
  /**
   * OTHER and UNKNOWN have different keys, so they are stored and compared as different sources.
   */
  OTHER("other"),
  UNKNOWN("unknown"),
}
