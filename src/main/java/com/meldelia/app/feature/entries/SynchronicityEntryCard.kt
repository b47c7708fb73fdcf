package com.meldelia.app.feature.entries

import android.content.res.Resources
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.isDreamJournalEntry
import com.meldelia.app.core.ui.typeLabelResource

/** Which event texts carry the event label in a [SynchronicityEntryCard]. */
enum class EventTitleSection {
    TRIGGER_ONLY,
}

/** Custom type text wins over the built-in type label. */
internal fun formatEntryType(entry: SynchronicityEntry, resources: Resources): String =
    entry.triggerCustomType ?: resources.getString(typeLabelResource(entry.type))

/** A dream shows its narrative; any other entry its labelled events and notes. */
internal fun summarizeMyEntryText(entry: SynchronicityEntry, resources: Resources): String =
    if (entry.isDreamJournalEntry) {
        entry.notes ?: entry.triggerEvent
    } else {
        listOfNotNull(
            resources.getString(R.string.entry_trigger_label) + ": " + entry.triggerEvent,
            resources.getString(R.string.entry_matching_label) + ": " + entry.matchingEvent,
            entry.notes,
        ).joinToString("\n")
    }

@Composable
internal fun SynchronicityEntryCard(
    matchGroupLabel: String?,
    matchGroupAccessibilityLabel: String?,
    headerGroupLabel: String?,
    headerGroupAccessibilityLabel: String?,
    title: String,
    accessoryLabel: String?,
    @DrawableRes accessoryResId: Int,
    triggerEvent: String,
    matchingEvent: String?,
    eventTitleSection: EventTitleSection,
    triggerEventLabel: String,
    selected: Boolean,
    footer: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    MeldeliaCard(modifier = modifier, glow = selected) {
        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm)) {
            GroupLabel(headerGroupLabel, headerGroupAccessibilityLabel)
            GroupLabel(matchGroupLabel, matchGroupAccessibilityLabel)
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MeldeliaTextStyles.cardTitle,
                    color = MeldeliaColors.textPrimary,
                )
                accessoryLabel?.let {
                    Icon(
                        imageVector = ImageVector.vectorResource(accessoryResId),
                        contentDescription = null,
                        tint = MeldeliaColors.functionalBlue,
                    )
                    Text(text = it, style = MeldeliaTextStyles.caption, color = MeldeliaColors.functionalBlue)
                }
            }
            if (eventTitleSection == EventTitleSection.TRIGGER_ONLY) {
                Text(text = triggerEventLabel, style = MeldeliaTextStyles.caption, color = MeldeliaColors.textMuted)
            }
            Text(text = triggerEvent, style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
            matchingEvent?.let {
                Text(text = it, style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
            }
            footer?.invoke()
        }
    }
}

@Composable
private fun GroupLabel(label: String?, accessibilityLabel: String?) {
    if (label == null) return
    Text(
        text = label,
        modifier = if (accessibilityLabel == null) Modifier else Modifier.semantics { contentDescription = accessibilityLabel },
        style = MeldeliaTextStyles.eyebrow,
        color = MeldeliaColors.textMuted,
    )
}
