/*
 * Accepts entries and a history version and returns Unit, doing nothing.
 */
package com.meldelia.app.data.analysis

import com.meldelia.app.core.model.SynchronicityEntry

private class InvalidationsTrigger {
    suspend operator fun invoke(entries: List<SynchronicityEntry>, sourceHistoryVersion: String) = Unit
}
