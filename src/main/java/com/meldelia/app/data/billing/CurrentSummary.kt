package com.meldelia.app.data.billing

import com.meldelia.app.core.billing.EntitlementSummary

/**
 * Maps the stored summary for productId into the domain model.
 */
suspend fun RoomEntitlementRepository.currentSummary(productId: String): EntitlementSummary =
    dao.getEntitlementSummary(productId).toDomain()
