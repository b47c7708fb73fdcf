/*
 * The three kinds of dream AI failure that DreamAiClientException carries.
 */
package com.meldelia.app.data.dreams

enum class DreamAiClientFailure { Timeout, Quota, Service }
