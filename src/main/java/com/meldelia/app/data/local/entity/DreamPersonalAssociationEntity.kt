/*
 * Pairs a subject with a personal association and its update time in milliseconds.
 */
package com.meldelia.app.data.local.entity

data class DreamPersonalAssociationEntity(
    val id: String,
    val subject: String,
    val association: String,
    val updatedAtEpochMillis: Long,
)
