/*
 * Profile screen state; the defaults describe an empty, idle form.
 */
package com.meldelia.app.feature.profile

data class ProfileUiState(
    val nameInput: String = "",
    val isSaving: Boolean = false,
    val saveCompleted: Boolean = false,
    val error: ProfileSaveError? = null,
)
