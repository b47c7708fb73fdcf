/*
 * Builds a MoreViewModel around the given archive manager for a ViewModelProvider. A request for
 * any class that MoreViewModel cannot be assigned to fails with IllegalArgumentException.
 */
package com.meldelia.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.data.archive.EntryArchiveManager

internal class MoreViewModelFactory(
    private val archiveManager: EntryArchiveManager,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass.isAssignableFrom(MoreViewModel::class.java))
        return MoreViewModel(archiveManager) as T
    }
}
