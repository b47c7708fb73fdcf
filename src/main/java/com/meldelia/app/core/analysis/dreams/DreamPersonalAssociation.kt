/*
 * Holds an id and text linking a subject to a personal association.
 */
package com.meldelia.app.core.analysis.dreams

data class DreamPersonalAssociation(
    val id: String,
    val subject: String,
    val association: String,
)
