/*
 * Optional context for semantic classification; a location or description may be null but throws
 * IllegalArgumentException if blank.
 */
package com.meldelia.app.core.analysis.commonoccurrence

data class SemanticContext(
    val source: SourceContext? = null,
    val location: String? = null,
    val description: String? = null
) {
    init {
        require(location == null || location.isNotBlank()) { "Semantic location must not be blank" }
        require(description == null || description.isNotBlank()) { "Semantic description must not be blank" }
    }
}
