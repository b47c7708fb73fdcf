/*
 * Draws significance as stars, either as an editable row of star buttons or as a read-only badge
 * of one star and a number. Both read spacing and sizes from LocalMeldeliaDimensions. Both take
 * their accent colour from significanceAccent for the current rating, so all filled stars in a row
 * share one colour. The row keeps no state: a tap goes out through onRatingChange and shows only
 * once the caller passes the new value back as rating.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role

import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions
import com.meldelia.app.core.designsystem.theme.colors
import com.meldelia.app.core.model.RATED_SIGNIFICANCE_RANGE
import com.meldelia.app.core.model.isRatedSignificance

/**
 * Taken from the end of the shared range, so the "out of" number in spoken labels tracks that
 * range.
 */
private val SIGNIFICANCE_MAX = RATED_SIGNIFICANCE_RANGE.last

@Composable
fun SignificanceRating(
    rating: Int,
    onRatingChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // 0 stands for "unrated"
    require(rating == 0 || isRatedSignificance(rating)) {
        "Significance must be unrated or between 1 and 5"
    }
    val dimensions = LocalMeldeliaDimensions.current
    val summaryResource = significanceLabelResource(rating)
    // Only the rated label gets format arguments; for a rating of 3 it is filled with 3 and
    // SIGNIFICANCE_MAX, while the unrated label takes none.
    val summary = if (isRatedSignificance(rating)) {
        stringResource(summaryResource, rating, SIGNIFICANCE_MAX)
    } else {
        stringResource(summaryResource)
    }

    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .semantics(mergeDescendants = false) {
                contentDescription = summary
            },
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RATED_SIGNIFICANCE_RANGE.forEach { value ->
            val selected = value == rating
            // Every star up to the rating is filled: a rating of 3 fills stars 1 to 3, and 0 fills
            // none, while only one star is selected.
            val filled = value <= rating
            val description = stringResource(R.string.significance_set_action, value, SIGNIFICANCE_MAX)
            IconButton(
                onClick = { onRatingChange(value) },
                modifier = Modifier
                    .size(dimensions.minimumTouchTarget)
                    .semantics(mergeDescendants = false) {
                        contentDescription = description
                        this.selected = selected
                        // The radio role with selected tells accessibility services that only one
                        // star is chosen.
                        role = Role.RadioButton
                        if (!enabled) disabled()
                    },
                enabled = enabled,
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(
                        if (filled) R.drawable.ic_star_filled else R.drawable.ic_star,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(dimensions.starVisualSize),
                    tint = significanceStarColor(enabled, filled, rating),
                )
            }
        }
    }
}

@Composable
fun SignificanceIndicator(rating: Int, modifier: Modifier = Modifier) {
    // Unlike the editable row, this rejects 0.
    require(isRatedSignificance(rating)) { "Significance must be between 1 and 5" }
    val dimensions = LocalMeldeliaDimensions.current
    val summary = stringResource(R.string.significance_summary, rating, SIGNIFICANCE_MAX)
    val color = colors(significanceAccent(rating)).content
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = summary },
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_star_filled),
            contentDescription = null,
            modifier = Modifier.size(dimensions.functionalIconSize),
            tint = color,
        )
        Text(
            text = rating.toString(),
            style = MeldeliaTextStyles.label,
            color = color,
        )
    }
}

internal fun significanceStarColor(
    enabled: Boolean,
    filled: Boolean,
    rating: Int = 3,
): Color = when {
    !enabled -> MeldeliaColors.disabledContent
    filled -> colors(significanceAccent(rating)).content
    else -> MeldeliaColors.textMuted
}
