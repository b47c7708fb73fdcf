/*
 * A no-argument exception whose message always reports that the dream changed during review.
 */
package com.meldelia.app.core.analysis.dreams

class DreamContentChangedException : Exception("The dream changed during review")
