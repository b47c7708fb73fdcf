/*
 * Fills all fifteen Material 3 typography slots with the custom styles, so Material components
 * pick up the app's fonts. Several styles fill two slots each: greeting, label and caption.
 */
package com.meldelia.app.core.designsystem.theme

import androidx.compose.material3.Typography

val MeldeliaTypography = Typography(
    displayLarge = MeldeliaTextStyles.display,
    displayMedium = MeldeliaTextStyles.statValue,
    displaySmall = MeldeliaTextStyles.greeting,
    headlineLarge = MeldeliaTextStyles.screenTitle,
    headlineMedium = MeldeliaTextStyles.greeting,
    headlineSmall = MeldeliaTextStyles.brand,
    titleLarge = MeldeliaTextStyles.sectionTitle,
    titleMedium = MeldeliaTextStyles.cardTitle,
    titleSmall = MeldeliaTextStyles.label,
    bodyLarge = MeldeliaTextStyles.body,
    bodyMedium = MeldeliaTextStyles.supportingBody,
    bodySmall = MeldeliaTextStyles.caption,
    labelLarge = MeldeliaTextStyles.button,
    labelMedium = MeldeliaTextStyles.label,
    labelSmall = MeldeliaTextStyles.caption,
)
