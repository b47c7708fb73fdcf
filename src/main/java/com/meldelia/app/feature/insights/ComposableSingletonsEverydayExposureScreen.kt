/*
 * Holds fixed composable lambdas for the everyday exposure list: a teal loading row and a blue
 * card shown when there is too little data. Each lambda is a property of one object, so it is
 * built once and the same instance is reused on every recomposition.
 */
package com.meldelia.app.feature.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.component.MeldeliaCard
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.ui.LoadingState

internal object ComposableSingletonsEverydayExposureScreenKt {
  /**
   * The string is resolved during composition, so the message follows the current locale and
   * configuration each time the item is drawn.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = { LoadingState(message = stringResource(R.string.everyday_exposure_loading), accent = MeldeliaAccent.Teal) }

  /**
   * This is typed for ColumnScope, not LazyItemScope, because it is passed as MeldeliaCard's
   * content slot below and is not used as a list item.
   */
  internal val notEnoughDataText: @Composable ColumnScope.() -> Unit = @Composable { Text(text = stringResource(R.string.everyday_exposure_not_enough), color = MeldeliaColors.textSecondary, style = MeldeliaTextStyles.body) }

  /**
   * Uses notEnoughDataText as the card body, so it must stay declared above; object properties
   * initialise in order, and a later one would still be null here.
   */
  internal val notEnoughDataItem: @Composable LazyItemScope.() -> Unit = { MeldeliaCard(modifier = Modifier.fillMaxWidth(), accent = MeldeliaAccent.Blue, content = notEnoughDataText) }
}
