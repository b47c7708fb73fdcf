/*
 * Copies a map so later changes can't reach it, keeping insertion order.
 */
package com.meldelia.app.core.validation

import java.util.Collections
import java.util.LinkedHashMap

internal fun <K, V> Map<K, V>.immutableMapSnapshot(): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(this))
