package com.meldelia.app.feature.timeline

import androidx.compose.runtime.Composable
import com.meldelia.app.core.ui.BrandHeader

/** The brand mark and name shown above the timeline. */
@Composable
internal fun MeldeliaWordmark() {
    BrandHeader()
}
