/*
 * Lists fifteen icon keys, and declaration order sets each constant's ordinal, so reordering
 * changes any ordinal-based value.
 */
package com.meldelia.app.core.ui

enum class EntryCardIconKey {
    Word,
    Number,
    Person,
    Thought,
    Event,
    Media,
    Place,
    Other,
    Television,
    Conversation,
    Radio,
    Internet,
    Book,
    Music,
    PhysicalWorld,
}
