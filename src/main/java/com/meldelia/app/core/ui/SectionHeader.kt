/*
 * Lays out a section title with optional supporting text and an optional action slot, adapting to
 * the available width and the user's font scale. SectionHeader measures its width with
 * BoxWithConstraints and picks a stacked Column or a side-by-side Row. Both layouts share
 * SectionHeaderText for the title and subtitle.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val dimensions = LocalMeldeliaDimensions.current
    val density = LocalDensity.current
    // fillMaxWidth is applied before measuring, so maxWidth reflects the full width the parent
    // offers rather than the content's width.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Put the action below the text when the width is narrow or the font is scaled up.
        val stackAction = action != null && (
            maxWidth < dimensions.headerActionStackBreakpoint ||
                density.fontScale >= 1.3f
            )

        // stackAction is true only when action is non-null. A header without an action therefore
        // always takes the Row path. With a font scale of 1.3 it stacks even on a wide screen,
        // while 1.29 does not.
        if (stackAction) {
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md)) {
                SectionHeaderText(title = title, supportingText = supportingText)
                action()
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text whatever width the action leaves, so long titles wrap
                // instead of pushing the action off the row.
                SectionHeaderText(
                    title = title,
                    supportingText = supportingText,
                    modifier = Modifier.weight(1f),
                )
                // action may still be null on this branch, in which case the Row holds only the
                // text.
                action?.invoke()
            }
        }
    }
}

@Composable
private fun SectionHeaderText(
    title: String,
    supportingText: String?,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
    ) {
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = MeldeliaTextStyles.sectionTitle,
            color = MeldeliaColors.textPrimary,
        )

        // When supportingText is null, no second Text is emitted, so the xs spacing gap does not
        // appear either.
        supportingText?.let {
            Text(
                text = it,
                style = MeldeliaTextStyles.supportingBody,
                color = MeldeliaColors.textSecondary,
            )
        }
    }
}
