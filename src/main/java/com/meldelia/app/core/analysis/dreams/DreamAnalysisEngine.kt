package com.meldelia.app.core.analysis.dreams

import com.meldelia.app.core.model.SynchronicityEntry
import com.meldelia.app.core.model.containsDreamTag
import java.security.MessageDigest

/**
 * Returns null unless the notes are non-blank and the tags carry a dream tag.
 */
fun dreamNarrative(entry: SynchronicityEntry): String? {
    val text = entry.notes ?: return null
    return text.takeIf { it.isNotBlank() && containsDreamTag(entry.tags) }
}

fun dreamContentFingerprint(narrative: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(narrative.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
