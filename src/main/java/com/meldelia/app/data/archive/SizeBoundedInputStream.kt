/*
 * Passes reads through from a wrapped stream while counting the bytes returned, and throws
 * ArchiveTooLargeException as soon as more than maximumBytes have been read.
 */
package com.meldelia.app.data.archive

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.Throws

internal class SizeBoundedInputStream(
    input: InputStream,
    private val maximumBytes: Long,
) : FilterInputStream(input) {
    private var consumedBytes = 0L

    @Throws(IOException::class)
    override fun read(): Int {
        val value = super.read()
        // A return of -1 means end of stream and adds nothing to the count.
        if (value != -1) recordRead(1L)
        return value
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Request at most one byte past the limit, enough to detect an oversized archive.
        val remainingBeforeViolation = maximumBytes - consumedBytes + 1L
        // With maximumBytes 10 and 8 bytes consumed, the cap is 3, so a 4096-byte request asks for
        // only 3; the result never exceeds length, so toInt() keeps the value.
        val requestedLength = length.toLong().coerceAtMost(remainingBeforeViolation).toInt()
        val count = super.read(buffer, offset, requestedLength)
        if (count > 0) recordRead(count.toLong())
        return count
    }

    private fun recordRead(count: Long) {
        consumedBytes += count
        // The count is raised before this check, so the exception fires with the excess byte
        // already in the caller's buffer.
        if (consumedBytes > maximumBytes) throw ArchiveTooLargeException()
    }
}
