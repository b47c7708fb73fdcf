/*
 * Checks EntryArchiveCodec's encode/decode pair and its three rejection types. Each test encodes
 * archive entries into a string, edits that text where needed, and decodes it through a Reader.
 * The size test instead feeds the decoder a reader that produces spaces on demand.
 */
package com.meldelia.app.shell

import com.meldelia.app.data.archive.EntryArchiveCodec
import com.meldelia.app.data.archive.EntryArchiveException
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The archive format: a round trip and the rejections (wrong version, bad field, too large). */
class ArchiveCodecTest {
    private val codec = EntryArchiveCodec()
    private val exportedAt = Instant.parse("2026-03-01T08:00:00Z")

    /**
     * Builds one archive entry per trigger with archiveEntry and encodes them at the fixed export
     * time.
     */
    private fun encoded(vararg trigger: String): String =
        StringWriter().also { codec.encode(it, exportedAt, trigger.map { t -> archiveEntry(t) }) }.toString()

    @Test
    fun roundTripKeepsEveryEntryAndTheExportTime() {
        // A significance of 0 is included to show it survives the round trip.
        val entries = listOf(archiveEntry("A heron"), archiveEntry("Seven crows", significance = 0))
        val text = StringWriter().also { codec.encode(it, exportedAt, entries) }.toString()
        val document = codec.decode(StringReader(text))
        assertEquals(exportedAt, document.exportedAt)
        assertEquals(entries, document.entries)
    }

    @Test
    fun wrongVersionIsUnsupported() {
        // The replace relies on the encoder writing exactly "\"version\": 1". If the text
        // differed, nothing would change and no exception would be thrown.
        val text = encoded("A heron").replace("\"version\": 1", "\"version\": 2")
        assertThrows(EntryArchiveException.UnsupportedArchive::class.java) { codec.decode(StringReader(text)) }
    }

    @Test
    fun badFieldIsInvalid() {
        // Swaps in 9 for the 3 that the archiveEntry entry writes, putting the field out of range.
        val text = encoded("A heron").replace("\"significance\": 3", "\"significance\": 9")
        assertThrows(EntryArchiveException.InvalidArchive::class.java) { codec.decode(StringReader(text)) }
    }

    @Test
    fun archiveOverTheSizeLimitIsRejected() {
        // Leading whitespace is valid JSON, so only the size can fail: one character past 25 MiB.
        var left = EntryArchiveCodec.MAX_ARCHIVE_BYTES + 1
        // Produces spaces on demand, so the oversized input is never held in memory at once.
        val huge = object : Reader() {
            override fun read(buffer: CharArray, offset: Int, length: Int): Int {
                if (left == 0L) return -1
                // Fills at most the requested length and never more than what remains, so the
                // total is exactly the limit plus one.
                val count = minOf(length.toLong(), left).toInt()
                buffer.fill(' ', offset, offset + count)
                left -= count
                return count
            }
            override fun close() {}
        }
        assertThrows(EntryArchiveException.ArchiveSizeLimitExceeded::class.java) { codec.decode(huge) }
    }
}
