/*
 * The two kinds of failure a dream save can report: storage failure or changed content.
 */
package com.meldelia.app.feature.dreams

enum class DreamSaveError {
    Storage,
    ContentChanged,
}
