/*
 * Names which bounded string field was too long in a STRING_TOO_LONG rejection.
 */
package com.meldelia.app.data.deepscan

enum class DeepScanJsonStringSlot{
    PROPERTY_NAME,
    CANDIDATE_ID,
    ENUM_VALUE,
    TITLE,
    EXPLANATION,
    ALTERNATIVE_EXPLANATION,
    LIMITATION,
    ;
}
