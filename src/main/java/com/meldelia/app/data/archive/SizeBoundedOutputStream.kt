/*
 * Counts written bytes and discards them, which measures output size without storing it, and
 * throws ArchiveTooLargeException when a write would go past maximumBytes.
 */
package com.meldelia.app.data.archive

import java.io.OutputStream
import kotlin.Throws

internal class SizeBoundedOutputStream(
    private val maximumBytes: Long,
) : OutputStream() {
    private var writtenBytes = 0L

    @Throws(ArchiveTooLargeException::class)
    override fun write(value: Int) {
        recordWrite(1L)
    }

    @Throws(ArchiveTooLargeException::class)
    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        if (offset < 0 || length < 0 || offset > buffer.size - length) {
            throw IndexOutOfBoundsException()
        }
        recordWrite(length.toLong())
    }

    private fun recordWrite(count: Long) {
        // The check comes before the addition and uses subtraction, so an oversized write is
        // refused whole and writtenBytes never goes above maximumBytes.
        if (count > maximumBytes - writtenBytes) throw ArchiveTooLargeException()
        writtenBytes += count
    }
}
