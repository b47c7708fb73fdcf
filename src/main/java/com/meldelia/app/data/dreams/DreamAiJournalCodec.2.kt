package com.meldelia.app.data.dreams

import com.meldelia.app.data.repository.StorageException
import java.util.UUID

/**
 * Only the exact canonical string passes, so parseable uppercase variants fail.
 */
fun isDreamUuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

inline fun <T> readStored(block: () -> T): T = try {
    block()
} catch (e: Exception) {
    throw StorageException.CorruptData()
}
