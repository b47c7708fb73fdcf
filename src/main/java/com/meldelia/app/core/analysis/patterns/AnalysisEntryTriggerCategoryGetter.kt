/*
 * Function object returning each entry's triggerCategory, which may be null.
 */
package com.meldelia.app.core.analysis.patterns

internal object AnalysisEntryTriggerCategoryGetter : (AnalysisEntry) -> IdentityFeature? {
    override fun invoke(entry: AnalysisEntry): IdentityFeature? = entry.triggerCategory
}
