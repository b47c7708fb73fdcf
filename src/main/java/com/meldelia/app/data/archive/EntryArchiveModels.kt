/*
 * Wraps a fresh copy of a list as read-only, so the caller's later changes don't show through.
 */
package com.meldelia.app.data.archive

import java.util.ArrayList
import java.util.Collections

internal fun <T> immutableSnapshot(values: List<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))
