package com.meldelia.app.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.analysis.spotlight.DataSpotlightRecord
import com.meldelia.app.core.analysis.spotlight.DataSpotlightStatus
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.localMeldeliaDimensions
import com.meldelia.app.feature.analysis.DeepScanActionState

// Spotlight card whose body depends on the spotlight status and service availability.
@Composable
private fun DataSpotlightCard(
    spotlight: DataSpotlightRecord?,
    serviceAvailable: Boolean,
    hasEntries: Boolean,
    onRefresh: () -> Unit,
    deepScanAction: DeepScanActionState,
    deepScanMessage: HomeDeepScanMessage?,
    onDeepScanAction: () -> Unit,
    onMoreAnalyses: () -> Unit,
    onDeepScanMessageDismiss: () -> Unit,
) {
    val dimensions = localMeldeliaDimensions.current
    // The glow marks a finished spotlight only; every other state, including a missing record,
    // renders the card without it.
    MeldeliaCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("data_spotlight_card"),
        accent = MeldeliaAccent.Violet,
        glow = spotlight?.status == DataSpotlightStatus.COMPLETE,
    ) {
        // A polite live region lets accessibility services announce status changes, such as
        // pending to complete, without interrupting current speech.
        Column(
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the title text beside it already
                // names the card.
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_gemini_sparkle),
                    contentDescription = null,
                    tint = MeldeliaColors.primary,
                )
                Text(
                    text = stringResource(id = R.string.data_spotlight_title),
                    modifier = Modifier.weight(weight = 1f),
                    color = MeldeliaColors.textPrimary,
                    style = MeldeliaTextStyles.cardTitle,
                )
            }
            // The unavailable notice replaces every state except COMPLETE, so a finished statement
            // stays visible while the service is down. With no entries this is skipped and the
            // null branch shows the no-entries text. Unlike the UNAVAILABLE status branch, this
            // notice has no button.
            if (!serviceAvailable && hasEntries && spotlight?.status != DataSpotlightStatus.COMPLETE) {
                Text(
                    text = stringResource(R.string.data_spotlight_unavailable),
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
            } else {
                when (spotlight?.status) {
                    // A null status means no spotlight record exists; the text tells "nothing to
                    // analyse yet" apart from "not generated yet" using hasEntries.
                    null -> Text(
                        text = stringResource(
                            id = if (hasEntries) R.string.data_spotlight_not_ready else R.string.data_spotlight_no_entries,
                        ),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.supportingBody,
                    )
                    DataSpotlightStatus.COMPLETE -> {
                        // A COMPLETE record must carry a statement; a null statement throws
                        // IllegalArgumentException during composition.
                        val statement = requireNotNull(spotlight.statement)
                        Text(
                            text = statement,
                            color = MeldeliaColors.textPrimary,
                            style = MeldeliaTextStyles.body,
                        )
                        Text(
                            text = stringResource(R.string.data_spotlight_generated_by_gemini),
                            color = MeldeliaColors.textMuted,
                            style = MeldeliaTextStyles.caption,
                        )
                        TextButton(onClick = onRefresh) {
                            Text(text = stringResource(R.string.data_spotlight_refresh))
                        }
                    }
                    // PENDING offers no button, so no new refresh can be started from here while
                    // one is in progress.
                    DataSpotlightStatus.PENDING -> Text(
                        text = stringResource(R.string.data_spotlight_pending),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.supportingBody,
                    )
                    DataSpotlightStatus.FAILED -> {
                        Text(
                            text = stringResource(R.string.data_spotlight_failed),
                            color = MeldeliaColors.textSecondary,
                            style = MeldeliaTextStyles.supportingBody,
                        )
                        TextButton(onClick = onRefresh) {
                            Text(text = stringResource(R.string.data_spotlight_retry))
                        }
                    }
                    DataSpotlightStatus.UNAVAILABLE -> {
                        Text(
                            text = stringResource(R.string.data_spotlight_unavailable),
                            color = MeldeliaColors.textSecondary,
                            style = MeldeliaTextStyles.supportingBody,
                        )
                        // This uses the same onRefresh callback as retry and refresh; only the
                        // label differs.
                        TextButton(onClick = onRefresh) {
                            Text(text = stringResource(R.string.data_spotlight_check_status))
                        }
                    }
                }
            }
            // The deep-scan action shows in every spotlight state, including the unavailable
            // notice.
            DeepScanDiscoveryAction(
                action = deepScanAction,
                message = deepScanMessage,
                onAction = onDeepScanAction,
                onMessageDismiss = onDeepScanMessageDismiss,
            )
            // The minimum size keeps the tap area at the touch-target size even when the label is
            // short.
            TextButton(
                onClick = onMoreAnalyses,
                modifier = Modifier
                    .defaultMinSize(
                        minWidth = dimensions.minimumTouchTarget,
                        minHeight = dimensions.minimumTouchTarget,
                    )
                    .semantics { role = Role.Button },
            ) {
                Text(text = stringResource(R.string.home_more_analyses))
            }
        }
    }
}
