/*
 * Removes what a legacy model setup left behind: a recorded download, model files and its
 * preference keys. It returns true only when all of them are gone. Every side effect is injected
 * as a lambda. clean runs them on the IO dispatcher in a fixed order: read state, remove the
 * download, delete the files, then clear the preferences.
 */
package com.meldelia.app.data.model

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LegacyCommonOccurrenceModelCleanup(
    private val downloadIdProvider: () -> Long,
    private val hasLegacyPreferences: () -> Boolean,
    private val removeDownload: (Long) -> Unit,
    private val artifactFiles: List<File>,
    private val clearLegacyPreferences: (Set<String>) -> Boolean,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    suspend fun clean(): Boolean = withContext(ioDispatcher) {
        val downloadId = runCatching { downloadIdProvider() }.getOrElse { return@withContext false }
        val preferencesExist = runCatching { hasLegacyPreferences() }.getOrElse { return@withContext false }
        // A negative id means no download is recorded, so when no preferences or files exist
        // either, there is nothing to do and the cleanup counts as done.
        if (downloadId < 0L && !preferencesExist && artifactFiles.none(File::exists)) {
            return@withContext true
        }

        val removedDownload = runCatching {
            if (downloadId >= 0L) removeDownload(downloadId)
            true
        }.getOrDefault(false)
        // Every file is attempted, even after an earlier deletion fails.
        val removedFiles = artifactFiles.map { file ->
            !file.exists() || file.delete()
        }.all { it }
        // The preference keys, including the download id, are kept whenever any removal failed, so
        // a later run can find them and try again.
        if (!removedDownload || !removedFiles) return@withContext false

        clearLegacyPreferences(LEGACY_PREFERENCE_KEYS)
    }
}
