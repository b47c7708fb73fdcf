/*
 * Renders a static help page: a fixed header whose back action calls onBack, above a scrollable
 * column of four heading and body sections read from string resources. Sizes and spacing come from
 * the dimensions composition local, and colors and text styles come from the theme objects.
 */
package com.meldelia.app.feature.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.ChildScreenHeader

/**
 * Has no state of its own, so it shows the same content on every call; the only thing the caller
 * controls is what happens on back.
 */
@Composable
fun HelpScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(
            title = stringResource(R.string.help_title),
            onBack = onBack,
        )
        // The weight gives this box all the height left below the header, so the header stays put
        // and only the sections scroll.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills the width only up to
            // editorMaxWidth. On a wider screen the box's TopCenter alignment centers it. Padding
            // sits after verticalScroll, so it scrolls along with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = dimensions.editorMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(dimensions.compactScreenPadding),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xxl),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each pair is a heading resource and its body resource. Adding a section means
                // adding one pair here.
                listOf(
                    R.string.redesign_capture_heading to R.string.redesign_capture_body,
                    R.string.redesign_analysis_heading to R.string.redesign_analysis_body,
                    R.string.redesign_export_heading to R.string.redesign_export_body,
                    R.string.redesign_delete_heading to R.string.redesign_delete_body,
                ).forEach { (headingRes, bodyRes) ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The heading semantics let screen readers treat each title as a heading
                        // they can jump between.
                        Text(
                            text = stringResource(headingRes),
                            style = MeldeliaTextStyles.sectionTitle,
                            color = MeldeliaColors.textPrimary,
                            modifier = Modifier.semantics { heading() },
                        )
                        Text(
                            text = stringResource(bodyRes),
                            style = MeldeliaTextStyles.body,
                            color = MeldeliaColors.textSecondary,
                        )
                    }
                    // The divider follows every section, including the last, so a line also
                    // appears below the final body.
                    HorizontalDivider(color = MeldeliaColors.divider)
                }
            }
        }
    }
}
