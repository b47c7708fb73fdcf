/*
 * Wraps a Deep Scan storage failure, keeping the original throwable as the cause.
 */
package com.meldelia.app.core.analysis.deepscan

class DeepScanStorageException(cause: Throwable) :
    Exception("Deep Scan storage operation failed", cause)
