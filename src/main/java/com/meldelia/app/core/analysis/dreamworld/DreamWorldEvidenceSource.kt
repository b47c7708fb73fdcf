/*
 * Enumerates the three origins an evidence record can cite: UserProvided, DreamFeatureRule,
 * CoOccurrence.
 */
package com.meldelia.app.core.analysis.dreamworld

enum class DreamWorldEvidenceSource {
    UserProvided,
    DreamFeatureRule,
    CoOccurrence,
}
