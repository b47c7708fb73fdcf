/*
 * A decision on one feature, tied to an entry and its content fingerprint.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamOverride(val entryId: String, val contentFingerprint: String, val feature: DreamFeature, val decision: DreamDecision)
