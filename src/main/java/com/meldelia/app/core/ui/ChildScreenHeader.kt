/*
 * Draws the header row for a child screen: a back button on the left, a centered title with an
 * optional subtitle in the middle, and an empty spacer on the right. Spacing and touch-target size
 * come from theme dimensions held in a composition local. Colors and text styles come from the
 * theme objects.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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

@Composable
fun ChildScreenHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    // The small spacing step sets both the row padding and the gaps between the three children.
    val dimensions = LocalMeldeliaDimensions.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = dimensions.spacing.sm,
                vertical = dimensions.spacing.sm,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
    ) {
        // The content description comes from a string resource, so screen readers announce the
        // icon-only button.
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back_description),
                tint = MeldeliaColors.primary,
            )
        }
        // A weight of 1f gives this column all the width left after the button and spacer, so long
        // titles shrink here instead of pushing the fixed elements.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Heading semantics let accessibility services treat the title as a heading to jump
            // between.
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = MeldeliaColors.textPrimary,
                style = MeldeliaTextStyles.sectionTitle,
            )
            // When subtitle is null, only the title is drawn and no empty text takes up space.
            subtitle?.let {
                Text(
                    text = it,
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.supportingBody,
                )
            }
        }
        // Reserves space on the right to match the back button on the left, so the centered title
        // sits near the row's middle.
        Spacer(Modifier.size(dimensions.minimumTouchTarget))
    }
}
