/*
 * Two error kinds for list input, carried as plain values with no details.
 */
package com.meldelia.app.feature.entry

enum class ListInputError {
    TooLong,
    TooMany
}
