/*
 * Room table row for one billing purchase, recording its product, order, state keys, consumption
 * attempts and timestamps.
 */
package com.meldelia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Because purchaseToken is the primary key, the table holds at most one row per token; orderId and
 * lastConsumptionAttemptEpochMs may be null.
 */
@Entity(tableName = "billing_purchases")
data class BillingPurchaseEntity(
    @PrimaryKey
    val purchaseToken: String,
    val productId: String,
    val purchaseTimeEpochMs: Long,
    val orderId: String?,
    val purchaseStateKey: String,
    val grantStatusKey: String,
    val consumptionStatusKey: String,
    val consumptionAttemptCount: Int,
    val lastConsumptionAttemptEpochMs: Long?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
