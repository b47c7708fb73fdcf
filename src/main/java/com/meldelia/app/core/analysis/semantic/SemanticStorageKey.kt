/*
 * Supplies a string key, which the semantic grade enums here implement.
 */
package com.meldelia.app.core.analysis.semantic

interface SemanticStorageKey {
    val storageKey: String
}
