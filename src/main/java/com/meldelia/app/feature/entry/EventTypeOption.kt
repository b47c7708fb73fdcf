/*
 * Lets an event type be a built-in SynchronicityType or a custom display name.
 */
package com.meldelia.app.feature.entry

import com.meldelia.app.core.model.SynchronicityType

sealed interface EventTypeOption {
    data class BuiltIn(val type: SynchronicityType) : EventTypeOption
    data class Custom(val displayName: String) : EventTypeOption
}
