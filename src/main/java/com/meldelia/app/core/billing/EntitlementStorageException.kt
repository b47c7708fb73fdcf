/*
 * Wraps a storage failure under a fixed message and keeps the underlying throwable as its cause.
 */
package com.meldelia.app.core.billing

class EntitlementStorageException(cause: Throwable) :
    Exception("Entitlement storage operation failed", cause)
