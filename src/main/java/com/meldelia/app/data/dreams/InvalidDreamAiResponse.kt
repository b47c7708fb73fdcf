package com.meldelia.app.data.dreams

/**
 * Internal, so only code in this module can throw or catch it by type.
 */
internal class InvalidDreamAiResponse : Exception()
