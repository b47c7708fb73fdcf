/*
 * Lists where a synchronicity was noticed, each constant paired with a lowercase storageKey, such
 * as physical_world for PhysicalWorld.
 */
package com.meldelia.app.core.model

enum class SynchronicitySource(val storageKey: String) {
    Tv("tv"),
    Conversation("conversation"),
    Radio("radio"),
    Internet("internet"),
    Book("book"),
    Music("music"),
    PhysicalWorld("physical_world"),
    Thought("thought"),
    Other("other"),
}
