/*
 * Lists three kinds of evidence: breadth, flexibility or concept-set growth.
 */
package com.meldelia.app.core.analysis.semantic

enum class ThemeExpansionEvidence {
    BREADTH_INCREASE,
    FLEXIBILITY_INCREASE,
    CONCEPT_SET_GROWTH,
}
