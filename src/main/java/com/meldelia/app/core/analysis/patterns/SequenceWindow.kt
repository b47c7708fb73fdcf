/*
 * Gives each window a maximum duration; Next carries null instead of a limit.
 */
package com.meldelia.app.core.analysis.patterns

import java.time.Duration

enum class SequenceWindow(val duration: Duration?) {
    Next(null),
    Within24Hours(Duration.ofHours(24)),
    Within7Days(Duration.ofDays(7)),
}
