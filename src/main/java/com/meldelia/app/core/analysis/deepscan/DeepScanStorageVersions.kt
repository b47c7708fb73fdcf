/*
 * Version tags for stored Deep Scan report content and classification records.
 */
package com.meldelia.app.core.analysis.deepscan

object DeepScanStorageVersions {
    const val REPORT_CONTENT: String = "deep_scan_report_v1"
    const val CLASSIFICATION: String = "deep_scan_classification_v1"
}
