/*
 * The two rendering backends the dream map can be drawn with, as chosen by selectDreamMapBackend.
 */
package com.meldelia.app.feature.dreamworld

internal enum class DreamMapBackend { OpenGl, Vulkan }
