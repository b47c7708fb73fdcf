package com.meldelia.app.core.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** Walks the wrapper chain to the hosting Activity; null when there is none. */
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
