package com.meldelia.app.data.dreams

/**
 * Private to this file, so only code here can throw or catch it by type.
 */
private class InvalidDreamAiResponse : Exception()
