/*
 * The two categories that every dream feature entry is assigned to.
 */
package com.meldelia.app.core.analysis.dreams

enum class DreamFeatureKind { Motif, Emotion }
