/*
 * Provides one reusable empty-state list item for the evidence screen, with a list icon, a title
 * and body text, and the blue accent.
 */
package com.meldelia.app.feature.insights

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import com.meldelia.app.R
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.ui.EmptyState

internal object ComposableSingletonsEvidenceScreenKt {
  /**
   * The icon and both texts are looked up at composition time, so each draw reads the current
   * resources.
   */
  internal val emptyItem: @Composable LazyItemScope.() -> Unit = { EmptyState(icon = ImageVector.vectorResource(R.drawable.ic_list), title = stringResource(R.string.patterns_evidence_empty_title), body = stringResource(R.string.patterns_evidence_empty_body), accent = MeldeliaAccent.Blue) }
}
