/*
 * Pairs an entry id with a set of entry values.
 */
package com.meldelia.app.core.model

data class UpdateEntryCommand(val id: String, val values: EntryValues)
