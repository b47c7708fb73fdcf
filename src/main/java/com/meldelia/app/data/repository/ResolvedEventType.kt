/*
 * Pairs a SynchronicityType with a custom display name that may be null.
 */
package com.meldelia.app.data.repository

import com.meldelia.app.core.model.SynchronicityType

internal data class ResolvedEventType(val type: SynchronicityType, val customDisplayName: String?)
