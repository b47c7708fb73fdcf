/*
 * Maps Long keys to dense Int indexes assigned in first-occurrence order. It is built once from an
 * array and then only read. The table uses open addressing with linear probing over a power-of-two
 * capacity, and the builder and `indexOf` both derive their start slot from `mixedHash` masked by
 * capacity-1. Capacity is at least twice the requested key count, so empty slots always remain and
 * every probe loop ends.
 */
package com.meldelia.app.core.analysis.patterns

class PrimitiveLongIntLookup private constructor(
    private val keys: LongArray,
    private val values: IntArray,
    private val occupied: BooleanArray,
    private val mask: Int,
    val size: Int
) {
    fun indexOf(key: Long): Int {
        // An empty table has zero-length arrays and mask 0, so without this early return the probe
        // would index out of bounds.
        if (occupied.isEmpty()) return -1

        // Open addressing with linear probing.
        var slot = mixedHash(key).toInt() and mask
        // Reaching an unoccupied slot ends the probe run, which proves the key is absent.
        while (occupied[slot]) {
            if (keys[slot] == key) return values[slot]
            slot = (slot + 1) and mask
        }

        return -1
    }

    companion object {
        private const val MAX_LOOKUP_CAPACITY = 1 shl 22

        /**
         * Duplicate keys keep the index from their first occurrence, and `size` counts only
         * distinct keys. For example, [7,3,7,9] gives 7→0, 3→1, 9→2 with size 3.
         */
        fun fromKeysInFirstOccurrenceOrder(
            requestedKeys: LongArray
        ): PrimitiveLongIntLookup {
            val capacity = capacityFor(requestedKeys.size)
            if (capacity == 0) {
                return PrimitiveLongIntLookup(
                    keys = LongArray(0),
                    values = IntArray(0),
                    occupied = BooleanArray(0),
                    mask = 0,
                    size = 0
                )
            }

            val keys = LongArray(capacity)
            val values = IntArray(capacity)
            val occupied = BooleanArray(capacity)
            val mask = capacity - 1
            var size = 0

            for (key in requestedKeys) {
                var slot = initialSlot(key, capacity)
                // Advances past slots holding other keys. It stops either on the key's existing
                // slot, which leaves it unchanged, or on a free slot.
                while (occupied[slot] && keys[slot] != key) {
                    slot = (slot + 1) and mask
                }
                if (!occupied[slot]) {
                    occupied[slot] = true
                    keys[slot] = key
                    values[slot] = size
                    size += 1
                }
            }

            return PrimitiveLongIntLookup(
                keys = keys,
                values = values,
                occupied = occupied,
                mask = mask,
                size = size
            )
        }

        /**
         * Doubles from 2 until the capacity reaches twice the request, so a request for 5 entries
         * yields 16. The 2^21 limit keeps `requestedEntryCount * 2` from overflowing and caps
         * capacity at 2^22.
         */
        fun capacityFor(requestedEntryCount: Int): Int {
            require(requestedEntryCount >= 0) {
                "Lookup entry count must not be negative"
            }
            if (requestedEntryCount == 0) return 0
            require(requestedEntryCount <= MAX_LOOKUP_CAPACITY / 2) {
                "Too many requested hypothesis pairs"
            }

            var capacity = 2
            while (capacity < requestedEntryCount * 2) {
                capacity = capacity shl 1
            }
            return capacity
        }

        fun initialSlot(key: Long, capacity: Int): Int {
            require(capacity > 0 && (capacity and (capacity - 1)) == 0) {
                "Lookup capacity must be a positive power of two"
            }

            return mixedHash(key).toInt() and (capacity - 1)
        }

        // SplitMix64-style finalizer to spread key bits across the table.
        private fun mixedHash(key: Long): Long {
            var mixed = key
            mixed = (mixed xor (mixed ushr 30)) * -0x40a7b892e31b1a47L
            mixed = (mixed xor (mixed ushr 27)) * -0x6b2fb644ecceee15L
            return mixed xor (mixed ushr 31)
        }
    }
}
