/*
 * Kinds used for an entry's type and matchingType, each with a lowercase storageKey string.
 */
package com.meldelia.app.core.model

enum class SynchronicityType(val storageKey: String) {
    Word("word"),
    Number("number"),
    Person("person"),
    Thought("thought"),
    Event("event"),
    Media("media"),
    Place("place"),
    Other("other"),
}
