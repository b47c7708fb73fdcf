/*
 * Lists four duration units, from hours down to milliseconds.
 */
package com.meldelia.app.core.ui

enum class CompactDurationUnit {
    Hours,
    Minutes,
    Seconds,
    Milliseconds,
}
