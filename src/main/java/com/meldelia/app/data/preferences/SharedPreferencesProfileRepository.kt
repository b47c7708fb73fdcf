/*
 * Keeps an optional display name in SharedPreferences and treats blank or whitespace-only text as
 * no name. setDisplayName trims the input, then either writes the key or removes it with a
 * blocking commit on the IO dispatcher. displayName emits the trimmed stored value right away and
 * again after each change to that key.
 */
package com.meldelia.app.data.preferences

import android.content.SharedPreferences
import com.meldelia.app.core.profile.ProfileRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

class SharedPreferencesProfileRepository(
    private val preferences: SharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ProfileRepository {

    override val displayName: Flow<String?> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                DISPLAY_NAME_KEY -> trySend(currentName())
            }
        }
        // Sent before the listener is registered, so collectors get the current name, possibly
        // null, without waiting for a change.
        trySend(currentName())
        preferences.registerOnSharedPreferenceChangeListener(listener)
        awaitClose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.distinctUntilChanged()

    override suspend fun setDisplayName(displayName: String?) {
        // "  Ana " becomes "Ana", while "   " or null becomes null, which removes the key instead
        // of storing an empty string.
        val normalizedDisplayName = displayName?.trim()?.takeIf { it.isNotEmpty() }
        val changed = withContext(ioDispatcher) {
            preferences.edit()
                .apply {
                    if (normalizedDisplayName == null) {
                        remove(DISPLAY_NAME_KEY)
                    } else {
                        putString(DISPLAY_NAME_KEY, normalizedDisplayName)
                    }
                }
                .commit()
        }
        // A failed commit is raised as an exception so the caller never assumes the name was
        // saved.
        if (!changed) {
            throw IllegalStateException("Unable to persist display name")
        }
    }

    /**
     * Trims again on read, so a value written elsewhere with padding, or left blank, still comes
     * out as a clean name or null.
     */
    private fun currentName(): String? =
        preferences.getString(DISPLAY_NAME_KEY, null)?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        const val DISPLAY_NAME_KEY = "display_name"
    }
}
