/*
 * Holds an optional date label and a required time label.
 */
package com.meldelia.app.core.ui

data class TimelineEntryPresentation(
    val dateLabel: String?,
    val timeLabel: String,
)
