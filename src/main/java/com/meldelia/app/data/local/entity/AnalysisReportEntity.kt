/*
 * Holds one analysis report as immutable values: identifiers, string keys, epoch-millisecond
 * timestamps, input count and fingerprint, version strings, and optional JSON text.
 */
package com.meldelia.app.data.local.entity

/**
 * As a data class, its equality and copy() cover every property, and only the nullable fields may
 * be left null.
 */
data class AnalysisReportEntity(
    val reportId: String,
    val reportTypeKey: String,
    val statusKey: String,
    val entitlementId: String,
    val createdAtEpochMs: Long,
    val startedAtEpochMs: Long?,
    val completedAtEpochMs: Long?,
    val analysisStartEpochMs: Long,
    val analysisEndEpochMs: Long,
    val inputEntryCount: Int,
    val inputFingerprint: String,
    val analysisVersion: String,
    val discoveryVersion: String,
    val geminiModel: String?,
    val summary: String?,
    val contentSchemaVersion: String,
    val structuredContentJson: String?,
    val providerClassificationJson: String?,
    val failureKey: String?,
    val attemptCount: Int,
    val updatedAtEpochMs: Long,
)
