/*
 * Normalizes a custom source with normalizeIdentity; null input or a blank result gives null.
 */
@file:JvmName("SourceExposureAnalyzerKt")

package com.meldelia.app.core.analysis.commonoccurrence

import com.meldelia.app.core.validation.normalizeIdentity

fun normalizedWitnessIdentity(value: String?): String? = value?.let(::normalizeIdentity)?.takeIf(String::isNotBlank)
