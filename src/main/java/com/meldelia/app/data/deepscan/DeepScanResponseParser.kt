package com.meldelia.app.data.deepscan

/**
 * Parses the four hex digits at startIndex as one UTF-16 code unit, so "00e9" gives 233. Returns
 * null if fewer than four characters remain or any digit is not hex.
 */
private fun String.readJsonHexCodeUnit(startIndex: Int): Int? {
    if (startIndex + 4 > length) {
        return null
    }

    var value = 0
    repeat(4) { offset ->
        val digit = when (val char = this[startIndex + offset]) {
            in '0'..'9' -> char - '0'
            in 'a'..'f' -> char - 'a' + 10
            in 'A'..'F' -> char - 'A' + 10
            else -> return null
        }
        value = value * 16 + digit
    }
    return value
}
