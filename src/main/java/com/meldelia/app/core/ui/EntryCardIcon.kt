/*
 * Pairs an icon key with a theme accent, and equality compares both fields.
 */
package com.meldelia.app.core.ui

import com.meldelia.app.core.designsystem.theme.MeldeliaAccent

data class EntryCardIcon(
    val key: EntryCardIconKey,
    val accent: MeldeliaAccent,
)
