package com.meldelia.app.feature.entry

/** Failure kinds when loading an entry. */
enum class EntryLoadError {
    /**
     * The only kind, so handling it covers every load failure.
     */
    Storage,
}
