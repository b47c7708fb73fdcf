/*
 * Renders a stateless profile editor: a back button, a logo, a heading block, and a card holding a
 * name field and a save button. All data comes in through ProfileUiState and all actions leave
 * through the three callbacks. The caller therefore owns the state and must feed nameInput back
 * after onNameChanged fires, or typed text will not appear. The isSaving flag disables both the
 * field and the button and swaps the button label, while a non-null error marks the field as an
 * error and replaces its helper text. Horizontal padding is picked from the measured width before
 * the centered, width-capped column is built.
 */
package com.meldelia.app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.component.MoonHeroLogo
import com.meldelia.app.core.designsystem.component.PrimaryGradientButton
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

@Composable
fun ProfileScreen(
    state: ProfileUiState,
    onNameChanged: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dimensions = LocalMeldeliaDimensions.current
    // BoxWithConstraints exposes maxWidth from the incoming constraints, and the padding choice
    // below reads it; fillMaxSize makes the box take all of that width.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Horizontal padding grows with the available width.
        val horizontalPadding =
            when {
                // Branches are tested from widest down and the first match wins, so a width at or
                // above expandedBreakpoint gets expanded padding even though it also passes the
                // compact test; anything below compactBreakpoint falls through to compact padding.
                maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
                maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
                else -> dimensions.compactScreenPadding
            }

        // TopCenter keeps the column centered horizontally once widthIn caps it on wide screens,
        // instead of leaving it pinned to the start edge.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Modifier order matters here: widthIn after fillMaxWidth lets the column fill the
            // width but never exceed editorMaxWidth, and verticalScroll before padding puts the
            // padding inside the scrolled content, so it scrolls away with the content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = dimensions.editorMaxWidth)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding, vertical = dimensions.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xl),
            ) {
                // The auto-mirrored arrow flips in right-to-left layouts; the string resource
                // supplies the content description that screen readers announce.
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        stringResource(R.string.back_description),
                        tint = MeldeliaColors.textPrimary,
                    )
                }

                MoonHeroLogo(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(dimensions.homeOrbSize),
                )

                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The heading semantics let accessibility services jump to this title as a
                    // heading.
                    Text(
                        text = stringResource(R.string.profile_title),
                        modifier = Modifier.semantics { heading() },
                        color = MeldeliaColors.textPrimary,
                        style = MeldeliaTextStyles.screenTitle,
                    )
                    Text(
                        text = stringResource(R.string.profile_body),
                        color = MeldeliaColors.textSecondary,
                        style = MeldeliaTextStyles.supportingBody,
                    )
                }

                MeldeliaCard(Modifier.fillMaxWidth(), accent = MeldeliaAccent.Teal) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                    ) {
                        // The field only displays state.nameInput; each keystroke is sent to
                        // onNameChanged, and nothing shows until the caller updates the state.
                        OutlinedTextField(
                            value = state.nameInput,
                            onValueChange = onNameChanged,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isSaving,
                            label = { Text(stringResource(R.string.profile_name_label)) },
                            isError = state.error != null,
                            supportingText = {
                                Text(
                                    stringResource(
                                        if (state.error == null) {
                                            // Only whether error is null is checked, so any error
                                            // value shows the same fixed save-error text, never
                                            // the error's own content.
                                            R.string.profile_name_supporting
                                        } else {
                                            R.string.profile_save_error
                                        },
                                    ),
                                )
                            },
                            singleLine = true,
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = MeldeliaColors.textPrimary,
                                    unfocusedTextColor = MeldeliaColors.textPrimary,
                                    focusedContainerColor = MeldeliaColors.surface,
                                    unfocusedContainerColor = MeldeliaColors.surface,
                                    errorContainerColor = MeldeliaColors.surface,
                                    focusedBorderColor = MeldeliaColors.primary,
                                    unfocusedBorderColor = MeldeliaColors.outline,
                                    errorBorderColor = MeldeliaColors.error,
                                    focusedLabelColor = MeldeliaColors.primary,
                                    cursorColor = MeldeliaColors.primary,
                                ),
                        )

                        // onClick is always wired to onSave, and only the enabled flag blocks taps
                        // while isSaving is true; repeated saves are therefore prevented only once
                        // the caller sets isSaving.
                        PrimaryGradientButton(
                            text = if (state.isSaving) {
                                stringResource(R.string.profile_saving)
                            } else {
                                stringResource(R.string.profile_save)
                            },
                            onClick = onSave,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isSaving,
                        )
                    }
                }
            }
        }
    }
}
