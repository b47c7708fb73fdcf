/*
 * Picks Vulkan only on Android 10 or later when both device and package support it; otherwise
 * OpenGL.
 */
package com.meldelia.app.feature.dreamworld

import android.os.Build

internal fun selectDreamMapBackend(
    sdk: Int,
    deviceSupportsVulkan: Boolean,
    packageSupportsVulkan: Boolean,
): DreamMapBackend =
    if (sdk >= Build.VERSION_CODES.Q && deviceSupportsVulkan && packageSupportsVulkan) DreamMapBackend.Vulkan
    else DreamMapBackend.OpenGl
