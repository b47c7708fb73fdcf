/*
 * Pairs a finding label with the evidence text behind it.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamAiFinding(
    val label: String,
    val evidence: String,
)
