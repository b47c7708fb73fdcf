package com.meldelia.app.feature.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.MoonHeroLogo
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
import com.meldelia.app.core.designsystem.icon.MeldeliaIcons
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.ui.BrandHeader

/*
 * Header of the home screen: the brand row with the settings button, the date label,
 * the moon artwork, the map shortcut and the greeting card.
 */
@Composable
private fun HomeHeader(
    state: HomeUiState,
    greeting: String,
    dateLabel: String,
    onSettings: () -> Unit,
    onAdd: () -> Unit,
    onDreamWorld: () -> Unit,
    artworkHeight: Dp,
    showSeparateMoon: Boolean,
) {
    val dimensions = LocalMeldeliaDimensions.current

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        BrandHeader(
            showWordmark = true,
            trailing = {
                Surface(
                    shape = CircleShape,
                    color = MeldeliaColors.surface,
                    border = BorderStroke(dimensions.outlineWidth, MeldeliaColors.outline),
                    shadowElevation = dimensions.elevation.card,
                ) {
                    IconButton(onClick = onSettings) {
                        Icon(
                            imageVector = MeldeliaIcons.Settings,
                            contentDescription = stringResource(R.string.settings_title),
                            tint = MeldeliaColors.primary,
                        )
                    }
                }
            },
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank label drops both the text and its trailing spacer, so no stray gap sits
            // above the artwork.
            if (dateLabel.isNotBlank()) {
                Text(
                    text = dateLabel,
                    color = MeldeliaColors.textSecondary,
                    style = MeldeliaTextStyles.caption,
                )
                Spacer(modifier = Modifier.height(dimensions.spacing.sm))
            }
            if (showSeparateMoon) {
                MoonHeroLogo(modifier = Modifier.size(artworkHeight))
            } else {
                // When the moon is drawn elsewhere, an empty spacer of the same height keeps the
                // map shortcut and card at the same vertical position, so the header height does
                // not depend on showSeparateMoon.
                Spacer(modifier = Modifier.height(artworkHeight))
            }
            Spacer(modifier = Modifier.height(dimensions.spacing.sm))
            // Overrides the parent column's centred alignment so the shortcut sits at the start
            // edge while the rest stays centred.
            DreamMapShortcut(
                onClick = onDreamWorld,
                modifier = Modifier.align(Alignment.Start),
            )

            val components = LocalMeldeliaComponentShapes.current
            MeldeliaCard(
                modifier = Modifier.fillMaxWidth(),
                shape = components.heroCard,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                ) {
                    Text(
                        text = stringResource(R.string.observatory_eyebrow),
                        color = MeldeliaColors.primary,
                        style = MeldeliaTextStyles.eyebrow,
                    )
                    // Only the Content state carries a display name; any other state is treated
                    // like a missing name.
                    val content = state as? HomeUiState.Content
                    // A null name falls back to the bare greeting rather than filling the named
                    // template with an empty value.
                    val displayName = content?.displayName
                    // Marked as a heading so screen-reader users can jump straight to the
                    // greeting.
                    Text(
                        text = if (displayName == null) {
                            greeting
                        } else {
                            stringResource(
                                R.string.home_greeting_named,
                                greeting,
                                displayName,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { heading() },
                        color = MeldeliaColors.textPrimary,
                        textAlign = TextAlign.Center,
                        style = MeldeliaTextStyles.greeting,
                    )
                    Text(
                        text = stringResource(R.string.landing_tagline),
                        modifier = Modifier.fillMaxWidth(),
                        color = MeldeliaColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = MeldeliaTextStyles.supportingBody,
                    )
                    val newEntryDescription = stringResource(R.string.navigation_new_entry)
                    PrimaryGradientButton(
                        text = newEntryDescription,
                        onClick = onAdd,
                        modifier = Modifier.semantics {
                            // The button's accessible label is set to its visible text, and the
                            // leading icon below has a null description, so screen readers
                            // announce the action once.
                            contentDescription = newEntryDescription
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = MeldeliaIcons.Add,
                                contentDescription = null,
                                tint = MeldeliaColors.iconOnDark,
                            )
                        },
                    )
                    Text(
                        text = stringResource(R.string.observatory_private),
                        modifier = Modifier.fillMaxWidth(),
                        color = MeldeliaColors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = MeldeliaTextStyles.caption,
                    )
                }
            }
        }
    }
}
