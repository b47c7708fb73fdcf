/*
 * Holds one explained theme: its title, quote, interpretation, why it fits, and what stays
 * uncertain.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamExplainedTheme(
    val title: String,
    val quote: String,
    val whatStoodOut: String,
    val possibleInterpretation: String,
    val whyItFits: String,
    val whatRemainsUncertain: String,
)
