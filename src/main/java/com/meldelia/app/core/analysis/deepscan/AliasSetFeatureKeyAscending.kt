/*
 * Orders IdentityFeature values by normalizedKey in ascending order through compareValues; inputs
 * of any other type throw ClassCastException at the cast.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.IdentityFeature

private class AliasSetFeatureKeyAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aFeature = a as IdentityFeature
        val bFeature = b as IdentityFeature
        return compareValues(aFeature.normalizedKey, bFeature.normalizedKey)
    }
}
