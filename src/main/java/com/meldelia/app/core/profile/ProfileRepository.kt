/*
 * Exposes a nullable display name as a flow, plus a suspending setter.
 */
package com.meldelia.app.core.profile

import kotlinx.coroutines.flow.Flow

interface ProfileRepository {
    val displayName: Flow<String?>
    suspend fun setDisplayName(displayName: String?)
}
