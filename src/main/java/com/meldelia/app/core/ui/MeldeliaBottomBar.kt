/*
 * Draws a four-item bottom navigation bar. MeldeliaBottomBar checks the item count and measures
 * each label in its selected style. It uses those widths as row weights and draws each entry
 * through BottomBarItem. No selection state is held here: an item is selected when its key equals
 * selectedKey, and taps only pass the item's key to onNavigate.
 */
package com.meldelia.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaComponentShapes
import com.meldelia.app.core.designsystem.theme.LocalMeldeliaDimensions

/**
 * MeldeliaBottomBar checks the list size against this count while composing.
 */
private const val TOP_LEVEL_ITEM_COUNT = 4

@Composable
fun MeldeliaBottomBar(
    items: List<MeldeliaBottomBarItem>,
    selectedKey: String,
    navigationContentDescription: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val d = LocalMeldeliaDimensions.current
    // Any other count throws IllegalArgumentException during composition, so callers must always
    // pass exactly four items.
    require(items.size == TOP_LEVEL_ITEM_COUNT) { "Meldelia bottom navigation requires four top-level items" }
    // The measurer is remembered, so it is reused across recompositions.
    val textMeasurer = rememberTextMeasurer()
    // Each item's width share follows the measured width of its selected label
    val labelWidths = items.associate { item ->
        item.key to textMeasurer.measure(item.label, MeldeliaTextStyles.navigationLabelSelected).size.width.toFloat()
    }
    // The navigation-bar inset padding keeps the bar clear of the system navigation area. The
    // semantics description labels the whole bar group.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = d.spacing.md, vertical = d.spacing.sm)
            .semantics { contentDescription = navigationContentDescription },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // IntrinsicSize.Min together with each item's fillMaxHeight makes every item as tall as
        // the tallest one, so tap areas line up even when labels wrap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(LocalMeldeliaComponentShapes.current.bottomBar)
                .background(MeldeliaColors.navigationSurface)
                .border(
                    width = d.outlineWidth,
                    color = MeldeliaColors.glassStroke,
                    shape = LocalMeldeliaComponentShapes.current.bottomBar,
                )
                .padding(horizontal = d.spacing.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Example weights: measured widths of 40, 60, 40 and 60 px give shares of 0.2, 0.3,
            // 0.2 and 0.3 of the row width left after padding. coerceAtLeast(1f) keeps an empty
            // label's weight positive, because Compose rejects weights that are not above zero.
            items.forEach { item ->
                BottomBarItem(
                    item = item,
                    selected = item.key == selectedKey,
                    onClick = onNavigate,
                    modifier = Modifier
                        .weight(labelWidths.getValue(item.key).coerceAtLeast(1f))
                        .fillMaxHeight(),
                )
            }
        }
    }
}

/**
 * Draws one tab as a highlighted icon above a centred label. It reports taps by the item's key.
 */
@Composable
private fun BottomBarItem(
    item: MeldeliaBottomBarItem,
    selected: Boolean,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = LocalMeldeliaDimensions.current.bottomBarHeight,
) {
    val d = LocalMeldeliaDimensions.current
    val colors = MeldeliaColors
    val contentColor = if (selected) colors.primary else colors.textMuted
    // Padding comes before clickable, so the top spacing lies outside the clickable bounds. The
    // ripple starts below that spacing.
    Column(
        modifier = modifier
            .defaultMinSize(minWidth = d.minimumTouchTarget)
            .heightIn(min = height)
            .padding(top = d.spacing.sm)
            .clickable(role = Role.Tab) { onClick(item.key) }
            .semantics {
                // The item's action description is what accessibility services announce for the
                // tab. The tab also exposes its selected state.
                contentDescription = item.actionContentDescription
                this.selected = selected
                role = Role.Tab
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .background(
                    color = if (selected) colors.primaryContainer else Color.Transparent,
                    shape = RoundedCornerShape(d.radii.secondaryButton),
                )
                .padding(horizontal = d.spacing.lg, vertical = d.spacing.xs),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the enclosing tab's semantics already
            // describe it.
            Icon(item.icon, null, Modifier.size(d.functionalIconSize), contentColor)
        }
        Text(
            text = item.label,
            modifier = Modifier.fillMaxWidth().padding(vertical = d.spacing.sm),
            color = contentColor,
            textAlign = TextAlign.Center,
            style = if (selected) MeldeliaTextStyles.navigationLabelSelected else MeldeliaTextStyles.navigationLabel,
        )
    }
}
