package com.meldelia.app.data.deepscan

import kotlin.jvm.internal.Ref

/**
 * Reads the reference's current value once, and passes null on unchanged.
 */
internal suspend fun DeepScanCoordinator.cancelQueued(queuedReportId: Ref.ObjectRef<String?>) {
    cancelQueuedIfPresent(queuedReportId.element)
}
