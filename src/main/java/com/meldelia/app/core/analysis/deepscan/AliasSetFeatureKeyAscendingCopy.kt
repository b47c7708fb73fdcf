/*
 * Sorts IdentityFeature values by normalizedKey, smallest first; because T is unchecked, a wrong
 * element type fails only at runtime, on the cast.
 */
package com.meldelia.app.core.analysis.deepscan

import com.meldelia.app.core.analysis.patterns.IdentityFeature

private class AliasSetFeatureKeyAscendingCopy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aFeature = a as IdentityFeature
        val bFeature = b as IdentityFeature
        return compareValues(aFeature.normalizedKey, bFeature.normalizedKey)
    }
}
