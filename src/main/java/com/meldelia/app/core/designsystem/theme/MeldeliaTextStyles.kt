/*
 * Defines the app's fixed set of text styles on two bundled font families: a sans family with four
 * weights and an editorial family with light and normal weights. Each size and line height is a
 * multiplier of a 16sp base. Some styles are built by copying an earlier one, so those must stay
 * declared after the style they copy. Read-only getters expose the private styles and return the
 * same stored instance on every read.
 */
package com.meldelia.app.core.designsystem.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.meldelia.app.R

object MeldeliaTextStyles {
    /**
     * Each entry ties one font resource to the weight it serves; the styles below ask for Normal,
     * Medium, SemiBold and Bold from this family.
     */
    private val Font: FontFamily = FontFamily(
        Font(R.font.dmsans_400, FontWeight.Normal),
        Font(R.font.dmsans_500, FontWeight.Medium),
        Font(R.font.dmsans_600, FontWeight.SemiBold),
        Font(R.font.dmsans_700, FontWeight.Bold),
    )
    /**
     * Only Light and Normal faces are listed, and the styles on this family ask for just those two
     * weights.
     */
    private val EditorialFont: FontFamily = FontFamily(
        Font(R.font.fraunces_300, FontWeight.Light),
        Font(R.font.fraunces_400, FontWeight.Normal),
    )

    /**
     * Example: 16sp × 2.25 gives a 36sp font with a 44sp line height (16 × 2.75).
     */
    private val Display = TextStyle(fontSize = 16.sp * 2.25f, fontWeight = FontWeight.Bold, fontFamily = Font, lineHeight = 16.sp * 2.75f)
    private val ScreenTitle = TextStyle(fontSize = 16.sp * 2f, fontWeight = FontWeight.Normal, fontFamily = EditorialFont, lineHeight = 16.sp * 2.5f)
    private val Greeting = TextStyle(fontSize = 16.sp * 2.125f, fontWeight = FontWeight.Light, fontFamily = EditorialFont, lineHeight = 16.sp * 2.4375f)
    private val Brand = TextStyle(fontSize = 16.sp * 1.4375f, fontWeight = FontWeight.Normal, fontFamily = EditorialFont, lineHeight = 16.sp * 1.875f)
    private val SectionTitle = TextStyle(fontSize = 16.sp * 1.5f, fontWeight = FontWeight.Normal, fontFamily = EditorialFont, lineHeight = 16.sp * 1.875f)
    private val JournalTitle = TextStyle(fontSize = 16.sp * 1.25f, fontWeight = FontWeight.Normal, fontFamily = EditorialFont, lineHeight = 16.sp * 1.625f)
    private val CardTitle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Font, lineHeight = 16.sp * 1.375f)
    /**
     * 16sp × 25 / 16 gives a 25sp line height for 16sp text.
     */
    private val Body = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = Font, lineHeight = 16.sp * 25f / 16f)
    private val SupportingBody = TextStyle(fontSize = 16.sp * 0.875f, fontWeight = FontWeight.Normal, fontFamily = Font, lineHeight = 16.sp * 1.375f)
    private val Label = TextStyle(fontSize = 16.sp * 0.8125f, fontWeight = FontWeight.SemiBold, fontFamily = Font, lineHeight = 16.sp * 1.125f)
    /**
     * The line height is 16sp for 12sp text.
     */
    private val Caption = TextStyle(fontSize = 16.sp * 0.75f, fontWeight = FontWeight.Normal, fontFamily = Font, lineHeight = 16.sp)
    /**
     * Keeps Label's SemiBold weight and family but uses 11sp text (16 × 0.6875) with 2sp tracking.
     * Object properties initialize in source order, so Label must already be set here.
     */
    private val Eyebrow = Label.copy(fontSize = 16.sp * .6875f, letterSpacing = 2.sp, lineHeight = 16.sp)
    private val DreamMapShortcut = TextStyle(fontSize = 16.sp * 0.8125f, fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic, fontFamily = EditorialFont, lineHeight = 16.sp * 1.125f)
    /**
     * Caption is already 12sp, so this copy changes only the letter spacing and the line height.
     */
    private val NavigationLabel = Caption.copy(fontSize = 16.sp * .75f, letterSpacing = 0.sp, lineHeight = 16.sp)
    /**
     * Only the weight differs from NavigationLabel, so switching between selected and unselected
     * keeps the same size and line height.
     */
    private val NavigationLabelSelected = NavigationLabel.copy(fontWeight = FontWeight.SemiBold)
    private val StatValue = TextStyle(fontSize = 16.sp * 1.875f, fontWeight = FontWeight.SemiBold, fontFamily = Font, lineHeight = 16.sp * 2.25f)
    private val MetricValue = TextStyle(fontSize = 16.sp * 1.4375f, fontWeight = FontWeight.SemiBold, fontFamily = Font, lineHeight = 16.sp * 1.75f)
    /**
     * Holds the same values as Label but is a separate instance, so either one can be retuned
     * without changing the other.
     */
    private val MetricLabel = TextStyle(fontSize = 16.sp * 0.8125f, fontWeight = FontWeight.SemiBold, fontFamily = Font, lineHeight = 16.sp * 1.125f)
    private val MetricSupporting = TextStyle(fontSize = 16.sp * 0.75f, fontWeight = FontWeight.Normal, fontFamily = Font, lineHeight = 16.sp * 1.0625f)
    private val Button = TextStyle(fontSize = 16.sp * 1.0625f, fontWeight = FontWeight.Medium, fontFamily = Font, lineHeight = 16.sp * 1.375f)

    /**
     * Each getter returns the stored instance. TextStyle is immutable, so callers change it with
     * copy() and don't alter it for anyone else.
     */
    val display: TextStyle get() = Display
    val screenTitle: TextStyle get() = ScreenTitle
    val greeting: TextStyle get() = Greeting
    val brand: TextStyle get() = Brand
    val sectionTitle: TextStyle get() = SectionTitle
    val journalTitle: TextStyle get() = JournalTitle
    val cardTitle: TextStyle get() = CardTitle
    val body: TextStyle get() = Body
    val supportingBody: TextStyle get() = SupportingBody
    val label: TextStyle get() = Label
    val caption: TextStyle get() = Caption
    val eyebrow: TextStyle get() = Eyebrow
    val dreamMapShortcut: TextStyle get() = DreamMapShortcut
    val navigationLabel: TextStyle get() = NavigationLabel
    val navigationLabelSelected: TextStyle get() = NavigationLabelSelected
    val statValue: TextStyle get() = StatValue
    val metricValue: TextStyle get() = MetricValue
    val metricLabel: TextStyle get() = MetricLabel
    val metricSupporting: TextStyle get() = MetricSupporting
    val button: TextStyle get() = Button
}
