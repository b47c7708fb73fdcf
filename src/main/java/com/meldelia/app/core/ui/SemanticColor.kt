/*
 * Maps synchronicity types, sources and significance ratings onto design-system colors. The
 * semanticAccentFor overloads and significanceAccent return a MeldeliaAccent for themed
 * components, and the chartColorFor overloads return a raw Color for charts. The when over each
 * type or source has no else branch. A new constant therefore won't compile until it gets a
 * mapping in every such function.
 */
package com.meldelia.app.core.ui

import androidx.compose.ui.graphics.Color
import com.meldelia.app.core.designsystem.theme.MeldeliaAccent
import com.meldelia.app.core.designsystem.theme.MeldeliaColors
import com.meldelia.app.core.model.SynchronicitySource
import com.meldelia.app.core.model.SynchronicityType

/**
 * Canonical semantic Meldelia accents. Components and charts use these mappings to keep e.g.
 * Synchronicity sources colored consistently across screens.
 */
fun semanticAccentFor(type: SynchronicityType): MeldeliaAccent = when (type) {
    // Several types share an accent: Word, Thought and Other are all Violet, and Place and Event
    // are both Rose, so the accent alone cannot tell these apart on screen.
    SynchronicityType.Word -> MeldeliaAccent.Violet
    SynchronicityType.Number -> MeldeliaAccent.Blue
    SynchronicityType.Person -> MeldeliaAccent.Teal
    SynchronicityType.Media -> MeldeliaAccent.Amber
    SynchronicityType.Place -> MeldeliaAccent.Rose
    SynchronicityType.Thought -> MeldeliaAccent.Violet
    SynchronicityType.Event -> MeldeliaAccent.Rose
    SynchronicityType.Other -> MeldeliaAccent.Violet
}

fun semanticAccentFor(source: SynchronicitySource): MeldeliaAccent = when (source) {
    // Sources are grouped by channel. Tv, Book and Music share Amber, which agrees with Media
    // being Amber in the type mapping, and Radio and Internet share Blue.
    SynchronicitySource.Tv,
    SynchronicitySource.Book,
    SynchronicitySource.Music -> MeldeliaAccent.Amber

    SynchronicitySource.Radio,
    SynchronicitySource.Internet -> MeldeliaAccent.Blue

    SynchronicitySource.Conversation -> MeldeliaAccent.Teal
    SynchronicitySource.PhysicalWorld -> MeldeliaAccent.Rose
    SynchronicitySource.Thought,
    SynchronicitySource.Other -> MeldeliaAccent.Violet
}

/** Significance rating 1..5 maps to a gradient: calm blue -> violet -> vivid rose. */
fun significanceAccent(rating: Int): MeldeliaAccent {
    // A rating outside 1..5, such as 0 or 6, throws IllegalArgumentException before any mapping,
    // so callers must validate or clamp first.
    require(rating in 1..5) { "Significance must be between 1 and 5" }
    // Each end color covers two ratings: 1 and 2 give Blue, 4 and 5 give Rose, and 5 arrives
    // through the else branch. Only 3 gives Violet.
    return when (rating) {
        1 -> MeldeliaAccent.Blue
        2 -> MeldeliaAccent.Blue
        3 -> MeldeliaAccent.Violet
        4 -> MeldeliaAccent.Rose
        else -> MeldeliaAccent.Rose
    }
}

/** Stable chart palette per synchronicity type. */
fun chartColorFor(type: SynchronicityType): Color = when (type) {
    // Unlike the accent mapping, each type gets a different color constant, so Thought uses
    // primaryLight rather than Word's primary, and Event uses functionalRose rather than Place's
    // accentRose.
    SynchronicityType.Word -> MeldeliaColors.primary
    SynchronicityType.Number -> MeldeliaColors.accentBlue
    SynchronicityType.Person -> MeldeliaColors.accentTeal
    SynchronicityType.Media -> MeldeliaColors.accentAmber
    SynchronicityType.Place -> MeldeliaColors.accentRose
    SynchronicityType.Thought -> MeldeliaColors.primaryLight
    SynchronicityType.Event -> MeldeliaColors.functionalRose
    SynchronicityType.Other -> MeldeliaColors.chartNeutral
}

fun chartColorFor(source: SynchronicitySource): Color = when (source) {
    // Sources that share an accent are split across separate constants here: Tv, Book and Music go
    // to accentAmber, functionalAmber and chartOrange, and Other falls to chartNeutral, as in the
    // type chart.
    SynchronicitySource.Tv -> MeldeliaColors.accentAmber
    SynchronicitySource.Book -> MeldeliaColors.functionalAmber
    SynchronicitySource.Music -> MeldeliaColors.chartOrange
    SynchronicitySource.Radio -> MeldeliaColors.accentBlue
    SynchronicitySource.Internet -> MeldeliaColors.functionalBlue
    SynchronicitySource.Conversation -> MeldeliaColors.accentTeal
    SynchronicitySource.PhysicalWorld -> MeldeliaColors.accentRose
    SynchronicitySource.Thought -> MeldeliaColors.primary
    SynchronicitySource.Other -> MeldeliaColors.chartNeutral
}
