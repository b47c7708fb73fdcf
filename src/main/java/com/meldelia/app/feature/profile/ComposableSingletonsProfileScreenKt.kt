/*
 * Two fixed composable lambdas for the profile screen: a back icon tinted with the primary text
 * colour and given a localized accessibility label, and the localized display-name label.
 */
package com.meldelia.app.feature.profile

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors

object ComposableSingletonsProfileScreenKt {
    /**
     * As object vals, each lambda is built once and every use shares that one instance.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(
                R.drawable.ic_back,
            ),
            contentDescription = stringResource(
                R.string.back_description,
            ),
            tint = MeldeliaColors.textPrimary,
        )
    }
    internal val displayNameText: @Composable () -> Unit = {
        Text(
            stringResource(
                R.string.profile_display_name,
            ),
        )
    }
}
