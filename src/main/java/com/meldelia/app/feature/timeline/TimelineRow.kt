/*
 * Renders one entry as a clickable timeline item. It passes TimelineEntryItem the card
 * presentation from entryCardPresentation, which also carries the analyzedByGemini flag, together
 * with a timeline presentation built from the entry's formatted time.
 */
package com.meldelia.app.feature.timeline

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.ui.TimelineEntryItem
import com.meldelia.app.core.ui.TimelineEntryPresentation
import com.meldelia.app.core.ui.entryCardPresentation
import com.meldelia.app.core.ui.formatEntryTime

/**
 * One timeline entry: the section heading already shows the date, so the gutter shows only the
 * time.
 */
@Composable
internal fun TimelineRow(
    entry: SynchronicityEntry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    analyzedByGemini: Boolean = false,
) {
    // formatEntryTime reads the Context from LocalContext, so this row must be composed inside an
    // Android composition. clickable is chained onto the caller's modifier rather than replacing
    // it.
    TimelineEntryItem(
        entry = entry,
        presentation = entryCardPresentation(entry, analyzedByGemini),
        timeline = TimelineEntryPresentation(null, formatEntryTime(LocalContext.current, entry)),
        modifier = modifier.clickable(onClick = onClick),
    )
}
