/*
 * Models a witness choice as either a built-in source or a custom display name.
 */
package com.meldelia.app.feature.entry

import com.meldelia.app.core.model.SynchronicitySource

sealed interface WitnessOption {
    data class BuiltIn(val source: SynchronicitySource) : WitnessOption
    data class Custom(val displayName: String) : WitnessOption
}
