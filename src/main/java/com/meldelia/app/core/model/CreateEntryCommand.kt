/*
 * Wraps one EntryValues instance in a data class with value equality.
 */
package com.meldelia.app.core.model

data class CreateEntryCommand(val values: EntryValues)
