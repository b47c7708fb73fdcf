/*
 * Answers queries about the entries created strictly after a given instant, assuming `entries` is
 * sorted by `sourceEntry.createdAt` ascending and that the position arrays index into that same
 * list. Each query binary-searches for the first later position and then works on that suffix. The
 * counts come from the prebuilt position arrays, while the id lists come from slicing or scanning
 * `entries`.
 */
package com.meldelia.app.core.analysis.patterns

import com.meldelia.app.core.model.ownedImmutableList
import java.time.Instant

internal class PreparedProspectiveState(
    private val entries: List<AnalysisEntry>,
    private val triggerPositions: Map<String, IntArray>,
    private val matchingPositions: Map<String, IntArray>,
    private val jointPositions: Map<NormalizedRelationshipIdentity, IntArray>
) {
    /**
     * The four cells are filled by inclusion–exclusion from the suffix counts. For example, with
     * 10 later entries, 4 trigger matches, 3 matching-category matches and 2 joint matches, the
     * cells are aAndB 2, aNotB 2, notAAndB 1 and neither 10-4-3+2 = 5.
     */
    fun tableAfter(
        discoveredAt: Instant,
        relationship: NormalizedRelationshipIdentity
    ): ContingencyTable {
        val firstPosition = firstPositionAfter(discoveredAt)
        val entryCount = entries.size - firstPosition
        val triggerCount = suffixCount(
            positions = triggerPositions[relationship.triggerCategoryKey],
            firstPosition = firstPosition
        )
        val matchingCount = suffixCount(
            positions = matchingPositions[relationship.matchingCategoryKey],
            firstPosition = firstPosition
        )
        val jointCount = suffixCount(
            positions = jointPositions[relationship],
            firstPosition = firstPosition
        )

        return ContingencyTable(
            aAndB = jointCount,
            aNotB = triggerCount - jointCount,
            notAAndB = matchingCount - jointCount,
            neither = entryCount - triggerCount - matchingCount + jointCount
        )
    }

    fun futureIdsAfter(discoveredAt: Instant): List<String> {
        val firstPosition = firstPositionAfter(discoveredAt)
        return entries.subList(firstPosition, entries.size)
            .map { entry -> entry.entryId }
            .ownedImmutableList()
    }

    /**
     * Unlike tableAfter, this scans every later entry and compares both category keys directly
     * instead of using `jointPositions`.
     */
    fun supportingIdsAfter(
        discoveredAt: Instant,
        relationship: NormalizedRelationshipIdentity
    ): List<String> {
        val firstPosition = firstPositionAfter(discoveredAt)
        return entries.subList(firstPosition, entries.size)
            .filter { entry ->
                entry.triggerCategory.normalizedKey == relationship.triggerCategoryKey &&
                    entry.matchingCategory.normalizedKey == relationship.matchingCategoryKey
            }
            .map { entry -> entry.entryId }
            .ownedImmutableList()
    }

    // Binary search for the first entry created strictly after the given instant.
    private fun firstPositionAfter(discoveredAt: Instant): Int {
        var low = 0
        var high = entries.size

        while (low < high) {
            val middle = low + ((high - low) ushr 1)
            // Using <= skips entries whose timestamp equals `discoveredAt`. For createdAt
            // [1,2,2,3] and discoveredAt 2, the search returns 3. If no entry is later it returns
            // `entries.size`, so the callers' subList calls yield empty lists.
            if (entries[middle].sourceEntry.createdAt <= discoveredAt) {
                low = middle + 1
            } else {
                high = middle
            }
        }

        return low
    }
}
