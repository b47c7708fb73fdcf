package com.meldelia.app.core.inkblot

import kotlinx.coroutines.flow.Flow

/** Store for inkblot settings. */
interface InkblotSettingsRepository {
    /**
     * Observable stream of settings; use currentSettings to read without suspending.
     */
    val settings: Flow<InkblotSettings>
    /** Synchronous read of the current settings. */
    val currentSettings: InkblotSettings

    suspend fun setSettings(settings: InkblotSettings)
}
