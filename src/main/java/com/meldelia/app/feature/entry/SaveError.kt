/*
 * Names the kinds of failure a save can report; Storage is the only one.
 */
package com.meldelia.app.feature.entry

enum class SaveError {
    Storage
}
