/*
 * Fallback behaviors for the semantic model; only deterministic-only handling is defined.
 */
package com.meldelia.app.core.analysis.commonoccurrence

enum class SemanticModelFallbackBehavior {
    DETERMINISTIC_ONLY
}
