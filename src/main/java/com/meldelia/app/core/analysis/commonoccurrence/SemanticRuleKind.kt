/*
 * Lists the kinds of semantic relationship rule, each with a fixed lowercase snake_case storageKey
 * string, so renaming a constant leaves its stored key unchanged.
 */
package com.meldelia.app.core.analysis.commonoccurrence

enum class SemanticRuleKind(val storageKey: String) {
    INFLECTIONAL_IDENTITY("inflectional_identity"),
    SYNONYM("synonym"),
    SHARED_ENVIRONMENTAL_PHENOMENON("shared_environmental_phenomenon"),
    DIRECT_PHYSICAL_RELATIONSHIP("direct_physical_relationship"),
    CAUSE_EFFECT_OR_ACTIVITY_OBJECT("cause_effect_or_activity_object"),
    OBJECT_ENVIRONMENT("object_environment"),
    LOCATION_TOPIC("location_topic")
}
