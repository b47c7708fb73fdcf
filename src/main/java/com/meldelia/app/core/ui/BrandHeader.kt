/*
 * Renders the app's brand header: a logo and the app name marked as a heading, optionally followed
 * by actions supplied by the caller. BrandHeader reads the width available to it and the font
 * scale, then picks one of three layouts: the identity alone, the identity with the actions in a
 * row beneath it, or the identity and actions side by side. BrandIdentity is used by all three and
 * hides the logo at the same 1.3 font-scale threshold that triggers stacking.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaLogo
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

/**
 * keepActionsInline forces the side-by-side layout whatever the width or font scale, and has no
 * effect when actions is null.
 */
@Composable
fun BrandHeader(
    modifier: Modifier = Modifier,
    keepActionsInline: Boolean = false,
    actions: (@Composable RowScope.() -> Unit)? = null
) {
    val dimensions = LocalMeldeliaDimensions.current
    val fontScale = LocalDensity.current.fontScale
    // BoxWithConstraints supplies maxWidth, the incoming maximum width constraint, which is
    // compared against the breakpoint.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Move the actions below the brand on narrow widths or large font scales.
        val stackActions = actions != null &&
            !keepActionsInline &&
            (maxWidth < dimensions.headerActionStackBreakpoint || fontScale >= 1.3f)
        // Example: with actions present, keepActionsInline false and a font scale of exactly 1.3,
        // the actions stack even on a wide screen, since 1.3 >= 1.3.
        when {
            actions == null -> BrandIdentity(Modifier.fillMaxWidth())
            stackActions -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                horizontalAlignment = Alignment.Start
            ) {
                BrandIdentity(Modifier.fillMaxWidth())
                // Stacked actions sit against the end edge with small gaps between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        dimensions.spacing.sm,
                        Alignment.End
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) { actions() }
            }
            else -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the identity take whatever width the actions leave, so the
                // actions keep their natural size.
                BrandIdentity(Modifier.weight(1f))
                actions()
            }
        }
    }
}

@Composable
private fun BrandIdentity(modifier: Modifier = Modifier) {
    val dimensions = LocalMeldeliaDimensions.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // At a font scale of 1.3 or more the logo is left out to make room for the text; it has no
        // content description, so accessibility services skip it and read the name that follows.
        if (LocalDensity.current.fontScale < 1.3f) {
            MeldeliaLogo(contentDescription = null, size = dimensions.compactLogoSize)
        }
        // The heading semantics let screen readers jump to the name, and the weight makes it fill
        // the rest of the row.
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            color = MeldeliaColors.textPrimary,
            style = MeldeliaTextStyles.brand
        )
    }
}
