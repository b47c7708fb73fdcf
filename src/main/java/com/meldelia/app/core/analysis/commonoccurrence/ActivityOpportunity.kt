/*
 * Kinds of everyday activity that semantic analysis can attach to an entry.
 */
package com.meldelia.app.core.analysis.commonoccurrence

enum class ActivityOpportunity {
    CONTINUOUS,
    FREQUENT,
    REPEATED_ENVIRONMENT
}
