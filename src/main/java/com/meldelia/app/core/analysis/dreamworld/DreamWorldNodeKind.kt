/*
 * Node kinds; declaration order sets each kind's starting ring radius in the layout engine.
 */
package com.meldelia.app.core.analysis.dreamworld

enum class DreamWorldNodeKind(val storageKey: String) {
    Dream("dream"),
    Person("person"),
    Place("place"),
    Object("object"),
    Emotion("emotion"),
    Memory("memory"),
    Theme("theme"),
}
