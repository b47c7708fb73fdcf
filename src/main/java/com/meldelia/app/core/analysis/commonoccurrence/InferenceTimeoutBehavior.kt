/*
 * The only timeout handling option is to use the deterministic result.
 */
package com.meldelia.app.core.analysis.commonoccurrence

enum class InferenceTimeoutBehavior {
    USE_DETERMINISTIC_RESULT
}
