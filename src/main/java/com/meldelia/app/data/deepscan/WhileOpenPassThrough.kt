/*
 * Returns its argument unchanged, with no suspension or other work.
 */
package com.meldelia.app.data.deepscan

private suspend fun <T> whileOpenPassThrough(value: T): T = value
