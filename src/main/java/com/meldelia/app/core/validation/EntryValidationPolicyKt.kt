/*
 * Counting and normalizing helpers for entry text. Both normalizeIdentity forms compile to the
 * same JVM signature, so one needs a JvmName.
 */
@file:JvmName("EntryValidationPolicyKt")

package com.meldelia.app.core.validation

import java.util.Locale

internal fun String.unicodeCodePointCount(): Int =
    codePointCount(0, length)

internal fun normalizeIdentity(value: String): String =
    value.trim().lowercase(Locale.ROOT)
@JvmName("normalizeIdentityExt") internal fun String.normalizeIdentity(): String = normalizeIdentity(this)
