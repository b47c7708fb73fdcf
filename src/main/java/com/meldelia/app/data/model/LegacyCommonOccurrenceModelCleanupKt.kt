/*
 * Binds the legacy cleanup to Android: a private SharedPreferences file, the DownloadManager
 * service, and the app's internal and external files directories.
 */
package com.meldelia.app.data.model

import android.app.DownloadManager
import android.content.Context
import java.io.File

private const val LEGACY_PREFERENCES_NAME = "common_occurrence_model"

private const val LEGACY_DOWNLOAD_ID = "download_id"

private const val LEGACY_MODEL_DIRECTORY = "models"

private const val LEGACY_MODEL_FILE_NAME = "OLMo-2-1B-Instruct_q4_block32_ekv4096.litertlm"

internal val LEGACY_PREFERENCE_KEYS = setOf(
    LEGACY_DOWNLOAD_ID,
    "verified_version",
    "verified_size",
    "verified_modified_at"
)

fun createLegacyCommonOccurrenceModelCleanup(context: Context): LegacyCommonOccurrenceModelCleanup {
    val appContext = context.applicationContext
    val preferences = appContext.getSharedPreferences(LEGACY_PREFERENCES_NAME, Context.MODE_PRIVATE)
    val downloadManager = appContext.getSystemService(DownloadManager::class.java)
    return LegacyCommonOccurrenceModelCleanup(
        downloadIdProvider = { preferences.getLong(LEGACY_DOWNLOAD_ID, -1L) },
        hasLegacyPreferences = { LEGACY_PREFERENCE_KEYS.any(preferences::contains) },
        removeDownload = downloadManager!!::remove,
        artifactFiles = legacyCommonOccurrenceModelArtifacts(appContext.filesDir, appContext.getExternalFilesDir(null)),
        clearLegacyPreferences = { keys ->
            preferences.edit().apply { keys.forEach { remove(it) } }.commit()
        }
    )
}

fun legacyCommonOccurrenceModelArtifacts(
    internalFilesDir: File,
    externalFilesDir: File?
): List<File> = listOfNotNull(externalFilesDir, internalFilesDir)
    .distinctBy { it.absolutePath }
    .flatMap { directory ->
        val modelDirectory = File(directory, LEGACY_MODEL_DIRECTORY)
        listOf(
            File(modelDirectory, LEGACY_MODEL_FILE_NAME),
            File(modelDirectory, "$LEGACY_MODEL_FILE_NAME.download")
        )
    }
