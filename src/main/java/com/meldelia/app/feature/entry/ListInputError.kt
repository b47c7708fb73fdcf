package com.meldelia.app.feature.entry

/**
 * Internal, so only this module can produce or match these errors.
 */
internal enum class ListInputError {
    TooLong,
    TooMany
}
