package com.meldelia.app.feature.more

/**
 * Stage of a transfer that is still in progress.
 */
internal enum class MoreTransferProgress {
    Exporting,
    CheckingImport,
    Importing,
}
