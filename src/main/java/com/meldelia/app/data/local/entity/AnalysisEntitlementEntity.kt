/*
 * Room table row tracking a granted entitlement and its quantity counters.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * entitlementId is the primary key; purchaseToken may be null, so a row can exist without a token.
 */
@Entity(tableName = "analysis_entitlements")
data class AnalysisEntitlementEntity(
    @PrimaryKey val entitlementId: String,
    val productId: String,
    val grantTypeKey: String,
    val purchaseToken: String?,
    val availabilityStatusKey: String,
    val quantityGranted: Int,
    val quantityRemaining: Int,
    val quantityReserved: Int,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
