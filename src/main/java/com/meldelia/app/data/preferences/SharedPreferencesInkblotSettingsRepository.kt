/*
 * Stores three inkblot float settings in SharedPreferences and exposes them both as a one-off
 * snapshot and as a flow. Every read goes through readSettings, which falls back to
 * InkblotSettings.Default for missing or wrongly typed entries and passes the result through
 * normalized(). Writes are normalized first and then committed synchronously on the IO dispatcher.
 * The flow and setSettings share only the preferences object, so a saved change reaches collectors
 * through the change listener rather than directly.
 */
package com.meldelia.app.data.preferences

import android.content.SharedPreferences
import com.meldelia.app.core.inkblot.InkblotSettings
import com.meldelia.app.core.inkblot.InkblotSettingsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

class SharedPreferencesInkblotSettingsRepository(
    private val preferences: SharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : InkblotSettingsRepository {

    /**
     * Re-read on every access, so it reflects the latest commit but costs three preference lookups
     * each time.
     */
    override val currentSettings: InkblotSettings
        get() = readSettings()

    /**
     * When one commit changes several of the three keys, the listener fires once per key and each
     * read sees the same final values; distinctUntilChanged drops those repeated equal emissions.
     */
    override val settings: Flow<InkblotSettings> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in InkblotPreferenceKeys) {
                trySend(readSettings())
            }
        }

        // Emits the stored values once up front, so a new collector gets settings before any
        // change happens.
        trySend(readSettings())
        preferences.registerOnSharedPreferenceChangeListener(listener)
        awaitClose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.distinctUntilChanged()

    override suspend fun setSettings(settings: InkblotSettings) {
        val normalizedSettings = settings.normalized()
        // commit() blocks until the write finishes and reports whether it succeeded, which is why
        // it runs on ioDispatcher; all three keys are saved in one edit.
        val changed = withContext(ioDispatcher) {
            preferences
                .edit()
                .putFloat(SpeedKey, normalizedSettings.speed)
                .putFloat(DistortionStrengthKey, normalizedSettings.distortionStrength)
                .putFloat(GlowIntensityKey, normalizedSettings.glowIntensity)
                .commit()
        }
        // A false result means nothing was saved, so the caller gets an exception instead of a
        // silent loss.
        if (!changed) {
            throw IllegalStateException("Unable to persist inkblot settings")
        }
    }

    private fun readSettings(): InkblotSettings = InkblotSettings(
        speed = preferences.floatOrDefault(
            key = SpeedKey,
            defaultValue = InkblotSettings.Default.speed,
        ),
        distortionStrength = preferences.floatOrDefault(
            key = DistortionStrengthKey,
            defaultValue = InkblotSettings.Default.distortionStrength,
        ),
        glowIntensity = preferences.floatOrDefault(
            key = GlowIntensityKey,
            defaultValue = InkblotSettings.Default.glowIntensity,
        ),
    ).normalized()

    private companion object {
        const val SpeedKey = "inkblot_speed"
        const val DistortionStrengthKey = "inkblot_distortion_strength"
        const val GlowIntensityKey = "inkblot_glow_intensity"
        val InkblotPreferenceKeys = setOf(
            SpeedKey,
            DistortionStrengthKey,
            GlowIntensityKey,
        )
    }
}
