package com.meldelia.app.data.deepscan

/**
 * Returns Nothing, so it fits expression positions such as `?: invalid()`. The message is fixed
 * and never includes the rejected input.
 */
private fun invalid(): Nothing = throw IllegalArgumentException("Invalid Deep Scan JSON")
