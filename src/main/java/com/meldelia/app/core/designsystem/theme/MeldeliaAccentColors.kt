/*
 * Holds the five colors one accent resolves to, built by MeldeliaAccent.colors().
 */
package com.meldelia.app.core.designsystem.theme

import androidx.compose.ui.graphics.Color

data class MeldeliaAccentColors(
    val accent: Color,
    val container: Color,
    val content: Color,
    val border: Color,
    val glow: Color
)
