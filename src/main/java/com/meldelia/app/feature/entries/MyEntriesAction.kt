/*
 * Events the entries screen sends its view model: retrying a load, the delete confirmation steps,
 * and search text changes.
 */
package com.meldelia.app.feature.entries

sealed interface MyEntriesAction {
    data object RetryLoad : MyEntriesAction

    data class RequestDelete(val entryId: String) : MyEntriesAction

    data object ConfirmDelete : MyEntriesAction

    data object CancelDelete : MyEntriesAction

    data object DismissDeleteError : MyEntriesAction

    data class SearchChanged(val query: String) : MyEntriesAction
}
