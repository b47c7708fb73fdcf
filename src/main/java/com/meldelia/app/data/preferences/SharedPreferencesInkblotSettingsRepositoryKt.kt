package com.meldelia.app.data.preferences

import android.content.SharedPreferences

// A value stored under the key with another type falls back to the default.
internal fun SharedPreferences.floatOrDefault(
    key: String,
    defaultValue: Float,
): Float =
    try {
        // getFloat throws ClassCastException when the key holds a non-float value.
        getFloat(key, defaultValue)
    } catch (_: ClassCastException) {
        defaultValue
    }
