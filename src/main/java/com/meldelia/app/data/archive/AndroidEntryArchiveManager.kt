package com.meldelia.app.data.archive

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.time.Clock
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads and writes archives through the documents the system pickers return. Stream work runs on
 * [ioDispatcher], and every failure leaves as an [EntryArchiveException].
 */
internal class AndroidEntryArchiveManager(
    private val contentResolver: ContentResolver,
    private val repository: EntryArchiveRepository,
    private val codec: EntryArchiveCodec,
    private val clock: Clock,
    private val currentZoneProvider: () -> ZoneId,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : EntryArchiveManager {
    private val inputOpener = InputDocumentOpener { document ->
        contentResolver.openInputStream(Uri.parse(document.raw)) ?: throw FileNotFoundException(document.raw)
    }
    private val outputOpener = OutputDocumentOpener { document ->
        contentResolver.openOutputStream(Uri.parse(document.raw), "wt") ?: throw FileNotFoundException(document.raw)
    }

    override suspend fun export(document: EntryDocumentRef): Int {
        val entries = repository.exportEntries()
        val exportedAt = clock.instant()
        return withContext(ioDispatcher) {
            // A trial encode into a counting sink checks the size limit before the document is touched.
            try {
                codec.encode(
                    OutputStreamWriter(SizeBoundedOutputStream(EntryArchiveCodec.MAX_ARCHIVE_BYTES), Charsets.UTF_8),
                    exportedAt,
                    entries
                )
            } catch (failure: ArchiveTooLargeException) {
                throw EntryArchiveException.ArchiveSizeLimitExceeded()
            }
            try {
                outputOpener.open(document).bufferedWriter(Charsets.UTF_8).use { writer ->
                    codec.encode(writer, exportedAt, entries)
                }
            } catch (failure: IOException) {
                throw EntryArchiveException.WriteDocument()
            } catch (failure: SecurityException) {
                throw EntryArchiveException.WriteDocument()
            }
            entries.size
        }
    }

    override suspend fun prepareImport(document: EntryDocumentRef): PreparedEntryImport {
        val archive = withContext(ioDispatcher) {
            try {
                inputOpener.open(document).use { stream ->
                    val decoder = Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                    codec.decode(
                        InputStreamReader(SizeBoundedInputStream(stream, EntryArchiveCodec.MAX_ARCHIVE_BYTES), decoder)
                            .buffered()
                    )
                }
            } catch (failure: ArchiveTooLargeException) {
                throw EntryArchiveException.ArchiveSizeLimitExceeded()
            } catch (failure: CharacterCodingException) {
                throw EntryArchiveException.InvalidArchive()
            } catch (failure: IOException) {
                throw EntryArchiveException.ReadDocument()
            } catch (failure: SecurityException) {
                throw EntryArchiveException.ReadDocument()
            }
        }
        return repository.prepareImport(archive.entries)
    }

    override suspend fun importEntries(prepared: PreparedEntryImport): EntryImportResult =
        repository.importEntries(prepared)

    override fun suggestedExportFileName(): String =
        "meldelia-entries-${clock.instant().atZone(currentZoneProvider()).toLocalDate()}.json"
}
