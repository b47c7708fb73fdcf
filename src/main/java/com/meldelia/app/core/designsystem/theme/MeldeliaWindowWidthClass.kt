package com.meldelia.app.core.designsystem.theme

/**
 * Window width buckets used to adapt Meldelia layouts.
 */
enum class MeldeliaWindowWidthClass {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes any comparison between
     * buckets.
     */
    Compact,
    Medium,
    Expanded,
}
