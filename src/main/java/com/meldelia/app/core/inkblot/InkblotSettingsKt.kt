@file:JvmName("InkblotSettingsKt")

package com.meldelia.app.core.inkblot

import kotlin.ranges.ClosedFloatingPointRange

/** Clamps a finite value into [range]; non-finite values fall back to [fallback]. */
internal fun Float.normalizedIn(range: ClosedFloatingPointRange<Float>, fallback: Float): Float =
    if (isFinite()) coerceIn(range) else fallback
