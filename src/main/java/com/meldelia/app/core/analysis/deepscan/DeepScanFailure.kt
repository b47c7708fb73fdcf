package com.meldelia.app.core.analysis.deepscan

/** Closed set of deep scan failures, each with a storage key. */
enum class DeepScanFailure(val storageKey: String) {
    /**
     * Storage keys are separate from constant names, so a constant can be renamed without changing
     * its key.
     */
    SERVICE_UNAVAILABLE("service_unavailable"),
    NETWORK("network"),
    TIMEOUT("timeout"),
    QUOTA("quota"),
    INVALID_RESPONSE("invalid_response"),
    SERVICE_FAILURE("service_failure"),
    INTERRUPTED("interrupted"),
    INPUT_CHANGED("input_changed"),
    STORAGE("storage"),
}
