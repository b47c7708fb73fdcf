/*
 * Renders the cloud analysis settings screen: a header with a back action, then a centred,
 * width-capped, scrollable column. The column shows a status line driven by serviceState, a
 * privacy heading and body, and three cards that pair heading and body string resources. The
 * screen holds no state of its own; serviceState is its only input and onBack its only output.
 */
package com.meldelia.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.meldelia.app.R
import com.meldelia.app.core.analysis.semantic.SemanticServiceState
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.ChildScreenHeader
import com.meldelia.app.core.ui.SectionHeader

/**
 * serviceState defaults to Unavailable, so a caller that omits it gets the unavailable label.
 */
@Composable
fun CloudAnalysisSettingsScreen(serviceState: SemanticServiceState = SemanticServiceState.Unavailable, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val dimensions = LocalMeldeliaDimensions.current
    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ChildScreenHeader(title = stringResource(R.string.cloud_analysis_title), onBack = onBack)
        // weight(1f) gives the Box whatever height the header leaves. This bounds the inner
        // scrollable column to the remaining space instead of the whole screen.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // widthIn comes before fillMaxWidth, so on wide screens the column fills only up to
            // editorMaxWidth and the Box's TopCenter alignment centres it. Padding comes after
            // verticalScroll, so it scrolls along with the content.
            Column(modifier = Modifier.widthIn(max = dimensions.editorMaxWidth).fillMaxWidth().verticalScroll(rememberScrollState()).padding(dimensions.compactScreenPadding), verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xxl), horizontalAlignment = Alignment.Start) {
                // Only Ready shows the configured label; every other state shows the unavailable
                // text.
                Text(text = stringResource(if (serviceState is SemanticServiceState.Ready) R.string.cloud_analysis_configured else R.string.cloud_analysis_unavailable), style = MeldeliaTextStyles.label, color = MeldeliaColors.textSecondary)
                Text(text = stringResource(R.string.redesign_privacy_heading), style = MeldeliaTextStyles.screenTitle, color = MeldeliaColors.textPrimary)
                Text(text = stringResource(R.string.redesign_privacy_body), style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
                // Each pair is split into heading and body resource ids. The list order sets the
                // card order: analysis, export, then delete.
                listOf(R.string.redesign_analysis_heading to R.string.redesign_analysis_body, R.string.redesign_export_heading to R.string.redesign_export_body, R.string.redesign_delete_heading to R.string.redesign_delete_body).forEach { (heading, body) ->
                    MeldeliaCard(modifier = Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm), horizontalAlignment = Alignment.Start) {
                            SectionHeader(stringResource(heading))
                            Text(text = stringResource(body), style = MeldeliaTextStyles.body, color = MeldeliaColors.textSecondary)
                        }
                    }
                }
            }
        }
    }
}
