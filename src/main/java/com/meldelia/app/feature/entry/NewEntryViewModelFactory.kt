/*
 * Builds a NewEntryViewModel by taking its repository, validator, draft factory and locale
 * provider from appContainer, and passing entryId and createDream through unchanged.
 */
package com.meldelia.app.feature.entry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.di.AppContainer

internal class NewEntryViewModelFactory(
    private val appContainer: AppContainer,
    private val entryId: String?,
    private val createDream: Boolean = false,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any class that NewEntryViewModel cannot be assigned
        // to, so the unchecked cast below can hold.
        require(modelClass.isAssignableFrom(NewEntryViewModel::class.java))
        return NewEntryViewModel(
            repository = appContainer.entryRepository,
            validator = appContainer.validator,
            draftFactory = appContainer.entryDraftFactory,
            localeProvider = appContainer.localeProvider,
            entryId = entryId,
            createDream = createDream,
        ) as T
    }
}
