/*
 * Exception that records which kind of dream AI failure occurred, with an optional cause.
 */
package com.meldelia.app.data.dreams

class DreamAiClientException(val failure: DreamAiClientFailure, cause: Throwable? = null) :
    Exception("Dream AI request failed", cause)
