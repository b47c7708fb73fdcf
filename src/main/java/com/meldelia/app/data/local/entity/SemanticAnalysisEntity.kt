/*
 * Records one entry's analysis state: a status key and input fingerprint, nullable result JSON
 * stamped with versions and model, nullable metric keys with their engine versions, a failure key,
 * and the attempt count with the last attempt time.
 */
package com.meldelia.app.data.local.entity

data class SemanticAnalysisEntity(
    val entryId: String,
    val statusKey: String,
    val inputFingerprint: String,
    val contentJson: String?,
    val analysisVersion: String?,
    val promptVersion: String?,
    val schemaVersion: String?,
    val model: String?,
    val analyzedAtEpochMs: Long?,
    val matchStrength: Int?,
    val expectednessKey: String?,
    val exposureOpportunityKey: String?,
    val commonnessClassKey: String?,
    val metricEngineVersion: String?,
    val commonnessEngineVersion: String?,
    val metricCalculatedAtEpochMs: Long?,
    val failureKey: String?,
    val attemptCount: Int,
    val lastAttemptAtEpochMs: Long,
)
