/*
 * Canonical string forms used as fingerprint inputs.
 */
@file:JvmName("DeepScanFingerprintKt")

package com.meldelia.app.core.analysis.deepscan

import java.util.Locale

/**
 * -0.0 also equals 0.0 here, so both zeros print as "0.0".
 */
internal fun Double.canonicalString(): String = if (this == 0.0) "0.0" else toString()

internal fun normalizeFingerprintIdentity(value: String): String = value.trim()
    .replace(Regex("[\\p{Z}\\s]+"), " ")
    .lowercase(Locale.ROOT)
