/*
 * Why preflight rejected input: broken JSON structure or grammar, or a string over its limit.
 */
package com.meldelia.app.data.deepscan

enum class DeepScanJsonPreflightFailure{
    MALFORMED_JSON,
    STRING_TOO_LONG,
    ;
}
