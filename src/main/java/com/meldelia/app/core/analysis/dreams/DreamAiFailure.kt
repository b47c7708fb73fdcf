/*
 * The five failure reasons that a DreamAiOutcome.Failure can carry.
 */
package com.meldelia.app.core.analysis.dreams

enum class DreamAiFailure { Unavailable, Timeout, Quota, InvalidResponse, Service }
