/*
 * Bundles the focus and bring-into-view requesters for a single editor field.
 */
package com.meldelia.app.feature.entry

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester

internal data class EditorFocusTarget(
    val focusRequester: FocusRequester,
    val bringIntoViewRequester: BringIntoViewRequester,
)
