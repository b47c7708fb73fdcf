/*
 * Lists request states, each with a lowercase key used for storage.
 */
package com.meldelia.app.core.analysis.spotlight

enum class DataSpotlightStatus(val storageKey: String) {
    PENDING("pending"),
    COMPLETE("complete"),
    FAILED("failed"),
    UNAVAILABLE("unavailable"),
}
