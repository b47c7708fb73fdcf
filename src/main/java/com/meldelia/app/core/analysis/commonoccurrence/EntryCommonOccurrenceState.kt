/*
 * Models the states an entry's common-occurrence analysis can show: loading, a finished result,
 * unavailable, or failed.
 */
package com.meldelia.app.core.analysis.commonoccurrence

sealed interface EntryCommonOccurrenceState {
    data object Loading : EntryCommonOccurrenceState

    data class Content(val result: CommonOccurrenceResult) : EntryCommonOccurrenceState

    data object Unavailable : EntryCommonOccurrenceState

    data object Error : EntryCommonOccurrenceState
}
