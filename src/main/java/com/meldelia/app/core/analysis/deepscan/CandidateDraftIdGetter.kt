/*
 * Returns the id of a given CandidateDraft through a named object function.
 */
package com.meldelia.app.core.analysis.deepscan

private object CandidateDraftIdGetter {
    fun get(draft: DeepScanCandidateEngine.CandidateDraft): String = draft.id
}
