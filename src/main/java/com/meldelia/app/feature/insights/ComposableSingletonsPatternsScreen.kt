/*
 * Keeps three reusable composable lambdas for the patterns list: a violet loading row, a privacy
 * note in secondary body text, and the top-insights section header. Each is a property of one
 * object, so it is created once and shared wherever the list uses it.
 */
package com.meldelia.app.feature.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.designsystem.theme.MeldeliaTextStyles
import com.meldelia.app.core.ui.LoadingState
import com.meldelia.app.core.ui.SectionHeader

internal object ComposableSingletonsPatternsScreenKt {
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = { LoadingState(message = stringResource(R.string.patterns_loading), accent = MeldeliaAccent.Violet) }

  /**
   * This has no modifier, so the text sizes to its content within the list item.
   */
  internal val privacyItem: @Composable LazyItemScope.() -> Unit = @Composable { Text(text = stringResource(R.string.patterns_privacy), color = MeldeliaColors.textSecondary, style = MeldeliaTextStyles.body) }

  internal val topInsightsHeaderItem: @Composable LazyItemScope.() -> Unit = @Composable { SectionHeader(title = stringResource(R.string.patterns_top_insights)) }
}
