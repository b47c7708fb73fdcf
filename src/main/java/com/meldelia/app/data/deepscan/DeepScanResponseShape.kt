/*
 * Names the two reply kinds that the preflight and the parser tell apart.
 */
package com.meldelia.app.data.deepscan

enum class DeepScanResponseShape {
    CLASSIFICATION,
    EXPLANATION
}
