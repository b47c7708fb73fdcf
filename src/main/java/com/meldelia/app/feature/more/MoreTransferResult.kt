/*
 * Outcomes of a finished transfer: exported count, imported and skipped counts, or nothing new.
 */
package com.meldelia.app.feature.more

sealed interface MoreTransferResult {
    data class Exported(val count: Int) : MoreTransferResult
    data class Imported(val imported: Int, val skipped: Int) : MoreTransferResult
    data class NothingNew(val skipped: Int) : MoreTransferResult
}
