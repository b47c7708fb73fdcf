/*
 * Names the transfer phases: exporting, checking an import, and importing.
 */
package com.meldelia.app.feature.more

enum class MoreTransferProgress {
    Exporting,
    CheckingImport,
    Importing,
}
