/*
 * Encodes typed values into one SHA-256 digest in a fixed binary layout and returns the result as
 * lowercase hex. The constructor hashes the domain first, and each put call then appends its
 * encoding in call order, so the same values put in the same order always give the same hash. The
 * digest and the scratch buffer are mutable state shared by every call, so one instance serves one
 * hash on one thread.
 */
package com.meldelia.app.data.analysis

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant

/**
 * A tiny canonical SHA-256 encoder.
 *
 * The hash starts with a domain string, nullable values carry a presence marker and strings are
 * length-prefixed, so distinct field sequences do not collapse into the same byte stream.
 */
internal class StableHash(domain: String) {
    private val digest = MessageDigest.getInstance("SHA-256")
    /**
     * Eight-byte scratch buffer reused by putInt and putLong; big-endian order fixes the layout,
     * so putInt(258) feeds 00 00 01 02.
     */
    private val primitiveBytes: ByteBuffer = ByteBuffer.allocate(Long.SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)

    init {
        putString(domain)
    }

    fun putInt(value: Int) {
        primitiveBytes.clear()
        primitiveBytes.putInt(value)
        digest.update(primitiveBytes.array(), 0, Int.SIZE_BYTES)
    }

    fun putLong(value: Long) {
        primitiveBytes.clear()
        primitiveBytes.putLong(value)
        digest.update(primitiveBytes.array(), 0, Long.SIZE_BYTES)
    }

    /** Encodes the raw IEEE-754 bits rather than a formatted number. */
    fun putDouble(value: Double) = putLong(value.toRawBits())

    /**
     * A non-null string still gets the present marker, so putString(x) and putNullableString(x)
     * hash identically.
     */
    fun putString(value: String) = putNullableString(value)

    fun putNullableString(value: String?) {
        if (value == null) {
            digest.update(NULL_VALUE_MARKER)
            return
        }

        digest.update(PRESENT_VALUE_MARKER)
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        putInt(bytes.size)
        digest.update(bytes)
    }

    fun putStrings(values: List<String>) {
        putInt(values.size)
        values.forEach(::putString)
    }

    fun putInstant(value: Instant) {
        putLong(value.epochSecond)
        putInt(value.nano)
    }

    fun putDuration(value: Duration?) {
        if (value == null) {
            digest.update(NULL_VALUE_MARKER)
            return
        }

        digest.update(PRESENT_VALUE_MARKER)
        putLong(value.seconds)
        putInt(value.nano)
    }

    fun putNullableDouble(value: Double?) {
        if (value == null) {
            digest.update(NULL_VALUE_MARKER)
            return
        }

        digest.update(PRESENT_VALUE_MARKER)
        putDouble(value)
    }

    /**
     * MessageDigest.digest() also resets the digest, so call finish once per instance; each byte
     * becomes two hex digits, for example -1 masks to 0xff and gives "ff", giving 64 characters in
     * all.
     */
    fun finish(): String = digest.digest().joinToString(separator = "") { byte ->
        val value = byte.toInt() and 0xff
        "${"0123456789abcdef"[value ushr 4]}${"0123456789abcdef"[value and 0x0f]}"
    }
}
