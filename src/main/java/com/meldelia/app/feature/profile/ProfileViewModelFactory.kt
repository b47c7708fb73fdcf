/*
 * Creates ProfileViewModel instances for ViewModelProvider, each sharing the one repository passed
 * in.
 */
package com.meldelia.app.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldelia.app.core.profile.ProfileRepository

internal class ProfileViewModelFactory(
    private val repository: ProfileRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This throws IllegalArgumentException for unrelated classes, so the unchecked cast below
        // always matches.
        require(modelClass.isAssignableFrom(ProfileViewModel::class.java))
        return ProfileViewModel(repository) as T
    }
}
